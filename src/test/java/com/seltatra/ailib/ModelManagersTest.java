/*
 * Runs each model manager under Robolectric through init, one inference and close, and checks the
 * output against values that follow from the simple models in the assets. Each test then calls the
 * manager again after close and expects null. The managers are process-wide, so each test closes
 * the manager it opened. The last test loads a missing asset directly and expects null rather than
 * an exception.
 */
package com.seltatra.ailib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import com.seltatra.ailib.cartoon.CartoonGan;
import com.seltatra.ailib.cartoon.CartoonGanManager;
import com.seltatra.ailib.facelandmarks.FaceLandmark;
import com.seltatra.ailib.facelandmarks.FaceLandmarksManager;
import com.seltatra.ailib.waifu2x.Waifu2xManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Each manager with its model asset, as ModelWriter writes it; each returns null after close. */
@RunWith(RobolectricTestRunner.class)
public class ModelManagersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A picture of one colour with a rectangle of another. */
    public static Bitmap picture(int width, int height, int ground, int left, int top, int right, int bottom, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(ground);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                bitmap.setPixel(x, y, color);
            }
        }
        return bitmap;
    }

    @Test
    public void cartoonTurnsTheTopLeftSquareIntoANewPictureHalfWayToGrey() {
        CartoonGanManager manager = CartoonGanManager.getInstance();
        // An empty rectangle, so the whole 300x280 picture has one colour and every output pixel
        // should match.
        Bitmap bitmap = picture(300, 280, Color.rgb(200, 100, 50), 0, 0, 0, 0, 0);
        manager.init(context);
        Bitmap result = manager.gan(bitmap, new Size(256, 256));
        manager.close();

        assertEquals(256, result.getWidth());
        assertEquals(256, result.getHeight());
        // The model mixes each channel half and half with the grey (200 + 100 + 50) / 3.
        int pixel = result.getPixel(128, 128);
        // The grey is 350 / 3, about 116.7, so red is (200 + 116.7) / 2, about 158.3, green (100 +
        // 116.7) / 2, about 108.3, and blue (50 + 116.7) / 2, about 83.3.
        assertEquals(158, Color.red(pixel), 1);
        assertEquals(108, Color.green(pixel), 1);
        assertEquals(83, Color.blue(pixel), 1);
        // The manager was closed above, so the same call must now give null.
        assertNull(manager.gan(bitmap, new Size(256, 256)));
    }

    @Test
    public void waifu2xScalesThePaddedPictureTwice() {
        Waifu2xManager manager = Waifu2xManager.getInstance();
        // Black in columns 0 to 31 and white in columns 32 to 63, so the only edge is between
        // columns 31 and 32.
        Bitmap bitmap = picture(64, 64, Color.BLACK, 32, 0, 64, 64, Color.WHITE);
        manager.init(context);
        Bitmap result = manager.scale(bitmap);
        manager.close();

        assertEquals(128, result.getWidth());
        assertEquals(128, result.getHeight());
        // Bilinear: beside the edge a quarter of the neighbour; at the border the padding's copy.
        assertEquals(63, Color.red(result.getPixel(63, 127)), 1);
        assertEquals(191, Color.red(result.getPixel(64, 127)), 1);
        assertEquals(255, Color.red(result.getPixel(127, 127)));
        assertNull(manager.scale(bitmap));
    }

    @Test
    public void faceLandmarksFollowTheBrightPatchAndScaleToSize() {
        FaceLandmarksManager manager = FaceLandmarksManager.getInstance();
        // White in columns 96 to 143 and rows 48 to 95, so the brightness centroid is (120, 72); a
        // size of 384x96 gives scale factors 384 / 192 = 2 and 96 / 192 = 0.5.
        Bitmap bitmap = picture(192, 192, Color.BLACK, 96, 48, 144, 96, Color.WHITE);
        manager.init(context);
        List<Point> points = manager.detect(bitmap, new Size(384, 96));
        manager.close();

        // Five points around the patch's centre (120, 72), scaled by 2 and 0.5.
        assertEquals(5, points.size());
        // Landmark 2 has a zero offset, so it sits on the centroid: 120 * 2 = 240 and 72 * 0.5 =
        // 36.
        assertEquals(240, points.get(2).x, 0.5);
        assertEquals(36, points.get(2).y, 0.5);
        // Landmark 0 is 16 px up and left of the centroid: 104 * 2 = 208 and 56 * 0.5 = 28.
        assertEquals((120 - 16) * 2, points.get(0).x, 0.5);
        assertEquals((72 - 16) * 0.5, points.get(0).y, 0.5);
        assertNull(manager.detect(bitmap, new Size(384, 96)));
    }

    @Test
    public void aModelThatFailsToLoadGivesNull() {
        CartoonGan cartoon = new CartoonGan();
        // No asset has this name, so loading fails; device 0 is AIDevice.CPU.
        cartoon.init(context, "none.tflite", 0);
        FaceLandmark landmark = new FaceLandmark();
        landmark.init(context, "none.tflite", 0);
        Bitmap bitmap = picture(256, 256, 0, 0, 0, 0, 0, 0);
        assertNull(cartoon.gan(bitmap, null));
        assertNull(landmark.detect(bitmap, null));
    }
}
