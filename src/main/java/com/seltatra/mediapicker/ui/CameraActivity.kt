/*
 * Shows a live camera preview, runs a face detector on each preview frame and draws the detected
 * face points on a transparent overlay view. After the capture button is tapped, the next frame
 * with a detected face is saved as a JPEG to the path in the "output" extra and returned as the
 * result. The click listener sets the mCapture flag, and the frame loop reads it. The detector is
 * set up in onCreate and closed in onDestroy, while the frame loop is started from onResume once
 * both texture views are attached.
 */
package com.seltatra.mediapicker.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.seltatra.ailib.blazeface.BlazeFaceManager
import com.seltatra.ailib.utils.AIImageUtils
import com.seltatra.camera.Camera2
import com.seltatra.camera.view.AutoFitTextureView
import com.seltatra.camera.view.SkeletonTextureView
import com.seltatra.common.StatusBarHelper
import com.seltatra.mediapicker.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

public class CameraActivity : AppCompatActivity() {

    private val TAG = "CameraActivity"
    private val mCamera2 = Camera2()
    private var mCapture = false

    //记录BlazeFace的起始偏移位置
    private var mFaceBeginX = 0
    private var mFaceBeginY = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.hideStatusBar(this)
        setContentView(R.layout.activity_camera)

        val fixView = findViewById<ImageView>(R.id.iv_face_fix_area)

        mFaceBeginX = fixView.x.toInt() + resources.getDimensionPixelOffset(R.dimen.face_margin_left)
        mFaceBeginY = fixView.y.toInt() + resources.getDimensionPixelOffset(R.dimen.face_margin_top)

        // Makes the overlay transparent so the preview under it stays visible.
        findViewById<SkeletonTextureView>(R.id.stv).isOpaque = false
        findViewById<ImageView>(R.id.iv_capture).setOnClickListener {
            mCapture = true
        }

        initModel()
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The camera is resumed and both views are attached before the first frame task is posted.
        mCamera2.onResume(this, true)
        mCamera2.setTextureView(findViewById<AutoFitTextureView>(R.id.aftv))
        mCamera2.setSkeletonTextureView(findViewById(R.id.stv))
        mCamera2.poseTask(runnable)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mCamera2.onPause()
    }

    override fun onDestroy() {
        BlazeFaceManager.getInstance().close()
        super.onDestroy()
    }

    private fun initModel() {
        BlazeFaceManager.getInstance().init(this)
    }

    /**
     * Needs a non-null "output" extra; a null one throws NullPointerException, which only the
     * catch in classifyFrame handles. Any existing file is replaced, and the caller gets the
     * absolute path with RESULT_OK. On IOException the activity finishes without setting a result.
     */
    private fun capture(bitmap: Bitmap) {
        var fos: FileOutputStream? = null
        try {
            val file = File(intent.getStringExtra("output")!!)
            if (file.exists()) {
                file.delete()
            }
            fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()

            val intent = Intent()
            intent.putExtra("output", file.absolutePath)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (e: IOException) {
            e.printStackTrace()
            fos?.close()
            finish()
        }
    }


    /**
     * Processes one frame, then posts itself again, but only while the camera reports running; if
     * it stops, the loop ends until onResume posts it again.
     */
    private val runnable = object : Runnable {
        override fun run() {
            synchronized(this) {
                if (mCamera2.isRunning()) {
                    classifyFrame()
                    mCamera2.poseTask(this)
                }
            }
        }
    }

    private fun classifyFrame() {
        if (!mCamera2.isRunning()) {
            Log.e(TAG, "没有初始化完成或者摄像头没有工作!")
            return
        }
        if (!findViewById<AutoFitTextureView>(R.id.aftv).isAvailable()) {
            Log.e(TAG, "mTextureView不可用!")
            return
        }


        val bmp: Bitmap
        try {
            bmp = findViewById<AutoFitTextureView>(R.id.aftv).getBitmap()
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Both crops are declared outside try so that finally can recycle whichever were created.
        var cropBitmap: Bitmap? = null
        var cropSkeletonBitmap: Bitmap? = null
        try {
            val imageSize = Size(bmp.width, bmp.height)

            cropBitmap = AIImageUtils.cropPoseBitmap(bmp)
            // Shrinks the cropped frame to a 128x128 detector input; imageSize keeps the full
            // frame size for the detector.
            cropSkeletonBitmap = AIImageUtils.cropSkeletonBitmap(cropBitmap, 128, 128)

            //检测人脸, 参数作为当前图像的形参值
            val face =
                BlazeFaceManager.getInstance().detector(cropSkeletonBitmap, imageSize) ?: return

            val skeletonTextureView = findViewById<SkeletonTextureView>(R.id.stv)
            Log.d(
                TAG,
                "mFaceBeginX:$mFaceBeginX; mFaceBeginY=$mFaceBeginY; faceX=${face.detectionRect.left}; faceY=${face.detectionRect.top}"
            )

            // lockCanvas can return null when the overlay surface isn't ready; the points are then
            // skipped for this frame.
            val canvas = skeletonTextureView.lockCanvas()
            if (canvas != null) {
                AIImageUtils.drawBlazeFacePoint(face, canvas)
                skeletonTextureView.unlockCanvasAndPost(canvas)
            }

            if (mCapture) {
                // Saves the full uncropped frame; compress finishes before finally recycles bmp.
                capture(bmp)
            }


        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            bmp.recycle()
            cropBitmap?.recycle()
            cropSkeletonBitmap?.recycle()
        }
    }

}
