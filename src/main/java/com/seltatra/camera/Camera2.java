/*
 * Controls the camera's life cycle. onResume starts a HandlerThread and asks CameraManager to open
 * the first camera with the wanted lens. startPreview begins the preview once both the opened
 * CameraDevice and an available TextureView surface exist, whichever comes last. Camera callbacks
 * and every task posted with poseTask run on that one thread, so they never overlap. onPause stops
 * the thread first, then closes the session, device and surface on the caller's thread.
 */
package com.seltatra.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.seltatra.camera.view.AutoFitTextureView;
import com.seltatra.camera.view.SkeletonTextureView;

import java.util.Collections;

/**
 * Opens a camera on a background thread and shows its preview on a texture view. Frame work is
 * queued on the same thread with poseTask().
 */
public class Camera2 {

    private static final String TAG = "Camera2";

    private HandlerThread mBackgroundThread;
    /**
     * Null while no background thread runs; poseTask then drops its work.
     */
    private Handler mBackgroundHandler;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private Surface mPreviewSurface;
    private AutoFitTextureView mTextureView;
    private SkeletonTextureView mSkeletonTextureView;
    /**
     * Volatile because the background thread writes it when the camera is lost, and other threads
     * read it through isRunning.
     */
    private volatile boolean mRunning = false;

    /**
     * Starts the background thread and opens the front-facing camera when front is true, else the
     * back-facing one; without one isRunning() stays false.
     */
    public void onResume(Activity activity, boolean front) {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        // Bound to the new thread's looper, so the camera callbacks below and posted runnables all
        // run there.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        int facing = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (String id : manager.getCameraIdList()) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // The null check must come first, since the comparison unboxes lensFacing to an
                // int.
                if (lensFacing == null || lensFacing != facing) {
                    continue;
                }
                // openCamera returns at once; the device arrives later in mStateCallback.onOpened
                // on the background thread, but mRunning is set as soon as the request is made.
                manager.openCamera(id, mStateCallback, mBackgroundHandler);
                mRunning = true;
                return;
            }
            Log.e(TAG, "no such camera");
        } catch (CameraAccessException | SecurityException e) {
            Log.e(TAG, "the camera can't be opened", e);
        }
    }

    /** Stops the frame loop and the background thread, then closes the camera. */
    public void onPause() {
        // Cleared first so that work polling isRunning stops before the thread and camera go away.
        mRunning = false;
        if (mBackgroundThread != null) {
            // quitSafely still delivers messages already due, and join waits for them, so no
            // posted task uses the camera while it is closed below.
            mBackgroundThread.quitSafely();
            try {
                mBackgroundThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared, so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
        if (mCaptureSession != null) {
            // The session goes before the device it was made from.
            mCaptureSession.close();
            mCaptureSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mPreviewSurface != null) {
            // Releases the Surface that startPreview made around the view's SurfaceTexture.
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /** The preview starts once both the camera and the view's surface are there. */
    public void setTextureView(AutoFitTextureView textureView) {
        mTextureView = textureView;
        if (textureView.isAvailable()) {
            // Posted so that startPreview runs on the background thread with the camera callbacks.
            // Before onResume there is no handler and the task is dropped; onOpened's own call to
            // startPreview then starts the preview.
            poseTask(this::startPreview);
        } else {
            textureView.setSurfaceTextureListener(mSurfaceTextureListener);
        }
    }

    public void setSkeletonTextureView(SkeletonTextureView skeletonTextureView) {
        mSkeletonTextureView = skeletonTextureView;
    }

    /** Runs the runnable on the camera's background thread, if it runs. */
    public void poseTask(Runnable runnable) {
        // Read into a local so that onPause nulling the field between the check and the post
        // cannot cause a NullPointerException.
        Handler handler = mBackgroundHandler;
        if (handler != null) {
            // After quitSafely the looper refuses new messages, so such a runnable never runs.
            handler.post(runnable);
        }
    }

    /** True from the opening of the camera in onResume until onPause or the camera's loss. */
    public boolean isRunning() {
        return mRunning;
    }

    private void startPreview() {
        // Runs to the end only on the second of the two triggers (camera opened, surface
        // available); an existing session makes a repeat call do nothing.
        if (mCameraDevice == null || mCaptureSession != null || mTextureView == null || !mTextureView.isAvailable()) {
            return;
        }
        try {
            mPreviewSurface = new Surface(mTextureView.getSurfaceTexture());
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mPreviewSurface);
            // Session creation is asynchronous; onConfigured and onConfigureFailed arrive on the
            // background handler.
            mCameraDevice.createCaptureSession(Collections.singletonList(mPreviewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    try {
                        // Streams frames to the preview surface until the session is closed; no
                        // per-capture callback is needed.
                        session.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "the preview can't start", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "the preview session failed");
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "the preview can't start", e);
        }
    }

    /**
     * Runs on mBackgroundHandler, the handler passed to openCamera.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closed here, and mCameraDevice is cleared so that onPause does not close it again;
            // mRunning false tells callers the camera is gone.
            camera.close();
            mCameraDevice = null;
            mRunning = false;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            // Every error is handled like a disconnect.
            onDisconnected(camera);
        }
    };

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // This callback comes on the UI thread, so startPreview is posted to the background
            // thread rather than called here.
            poseTask(Camera2.this::startPreview);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
}
