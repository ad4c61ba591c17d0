/*
 * Prepares frames for the models and draws their results: edge padding, cropping to the centre
 * square, scaling to a model's input size, and drawing a Face on an overlay canvas whose
 * coordinates it must already use.
 */
package com.seltatra.ailib.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;

import com.seltatra.ailib.blazeface.Face;

public class AIImageUtils {

    /**
     * Returns a copy of the bitmap with padX columns added left and right and padY rows added top
     * and bottom; the added pixels repeat the nearest edge pixel.
     */
    public static Bitmap padBitmap(Bitmap bitmap, int padX, int padY) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        int outW = w + 2 * padX;
        int outH = h + 2 * padY;
        int[] dst = new int[outW * outH];
        for (int y = 0; y < outH; y++) {
            // Clamped so that rows outside the source repeat the edge row: with padY 6, output
            // rows 0 to 6 all read source row 0.
            int srcY = Math.min(Math.max(y - padY, 0), h - 1);
            for (int x = 0; x < outW; x++) {
                // Columns are clamped the same way: with w 64 and padX 6, x = 3 reads column 0 and
                // x = 75 reads column 63.
                dst[y * outW + x] = src[srcY * w + Math.min(Math.max(x - padX, 0), w - 1)];
            }
        }
        // Always ARGB_8888, whatever the source bitmap's config.
        return Bitmap.createBitmap(dst, outW, outH, Bitmap.Config.ARGB_8888);
    }

    /**
     * The largest square at the centre of the frame.
     */
    public static Bitmap cropPoseBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A 240x320 frame gives side 240 at offset (0, 40).
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
    }

    /**
     * The bitmap scaled to width x height, the size a model takes.
     */
    public static Bitmap cropSkeletonBitmap(Bitmap bitmap, int width, int height) {
        // The aspect ratio is not kept; true turns on bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Clears the transparent overlay, then draws the face's box and keypoints on it.
     */
    public static void drawBlazeFacePoint(Face face, Canvas canvas) {
        // CLEAR wipes the previous frame's drawing; without it, boxes from earlier frames would
        // stay on the overlay.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawRect(face.detectionRect, paint);
        paint.setStyle(Paint.Style.FILL);
        for (PointF point : face.keypoints) {
            // One filled circle with a 6 px radius per keypoint, so a Face with six keypoints
            // draws six circles.
            canvas.drawCircle(point.x, point.y, 6, paint);
        }
    }
}
