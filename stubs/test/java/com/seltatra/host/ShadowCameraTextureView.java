/*
 * Stand-in for what a device's camera and renderer give a TextureView and Robolectric doesn't: an
 * available surface, the picture file set as the camera's frame for getBitmap() (scaled to the
 * view), and a canvas for lockCanvas() that unlockCanvasAndPost() keeps to be looked at. It also
 * adds a front-facing camera to Robolectric's CameraManager, as a device has one.
 */
package com.seltatra.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowTextureView;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(TextureView.class)
public class ShadowCameraTextureView extends ShadowTextureView {

    private static volatile String sFramePath;
    private static final AtomicInteger sFramesServed = new AtomicInteger();

    @RealObject
    private TextureView mRealView;
    private SurfaceTexture mSurfaceTexture;
    private volatile Canvas mPostedCanvas;

    /** Adds a front-facing camera whose frames are the picture at framePath. */
    public static void installCamera(Context context, String framePath) {
        sFramePath = framePath;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        ShadowCameraManager cameraManager = Shadow.extract(context.getSystemService(CameraManager.class));
        cameraManager.addCamera("0", characteristics);
    }

    public static int framesServed() {
        return sFramesServed.get();
    }

    /** The canvas last posted with unlockCanvasAndPost, or null. */
    public static Canvas postedCanvasOf(TextureView view) {
        ShadowCameraTextureView shadow = Shadow.extract(view);
        return shadow.mPostedCanvas;
    }

    @Implementation
    protected boolean isAvailable() {
        // Always true, where a real TextureView is available only once its surface texture exists.
        return true;
    }

    @Implementation
    protected synchronized SurfaceTexture getSurfaceTexture() {
        // Made on the first call even before the view is attached, where TextureView returns null
        // until it is available.
        if (mSurfaceTexture == null) {
            mSurfaceTexture = new SurfaceTexture(0);
        }
        return mSurfaceTexture;
    }

    @Implementation
    protected Bitmap getBitmap() {
        Bitmap frame = BitmapFactory.decodeFile(sFramePath);
        sFramesServed.incrementAndGet();
        if (mRealView.getWidth() == 0 || mRealView.getHeight() == 0) {
            return frame;
        }
        return Bitmap.createScaledBitmap(frame, mRealView.getWidth(), mRealView.getHeight(), true);
    }

    @Implementation
    protected Canvas lockCanvas() {
        // Draws into a fresh bitmap, not onto the view's surface.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(mRealView.getWidth(), 1), Math.max(mRealView.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        return new Canvas(bitmap);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        // The canvas is only kept, and nothing reaches a surface, unlike TextureView.
        mPostedCanvas = canvas;
    }
}
