/*
 * Checks BlazeFaceManager from init to close: a skin-coloured patch on a dark 128x128 picture must
 * give a face whose box centre lies inside the patch once it is mapped to a 256x512 size, a grey
 * patch must give none, and detection after close must give null.
 */
package com.seltatra.ailib.blazeface;

import static com.seltatra.ailib.ModelManagersTest.picture;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlazeFaceManagerTest {

    /**
     * Shared with CameraActivityTest, so frames there score the same. Normalised red about -0.84
     * and blue about -0.76 give the test model a logit of 16 * (-0.08) - 4, about -5.3.
     */
    public static final int DARK = Color.rgb(20, 20, 30);
    /**
     * Normalised red about 0.73 and blue about 0.10 give a logit of 16 * 0.63 - 4, about 6; the
     * sigmoid is about 0.998, well above 0.75.
     */
    public static final int SKIN = Color.rgb(220, 170, 140);

    @Test
    public void findsTheSkinPatchInSizeCoordinatesAndNothingInTheDark() {
        BlazeFaceManager manager = BlazeFaceManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        Face face = manager.detector(picture(128, 128, DARK, 64, 32, 96, 64, SKIN), new Size(256, 512));
        // The grey patch has red equal to blue, so its logit is -4 and its score about 0.018,
        // below the threshold; the result must be null.
        Face none = manager.detector(picture(128, 128, DARK, 64, 32, 96, 64, Color.rgb(40, 40, 40)), new Size(256, 512));
        manager.close();

        // The patch lies at x 128..192, y 128..256 once scaled by 2 and 4.
        assertTrue(face.detectionRect.toString(), face.detectionRect.centerX() > 128 && face.detectionRect.centerX() < 192);
        assertTrue(face.detectionRect.toString(), face.detectionRect.centerY() > 128 && face.detectionRect.centerY() < 256);
        // Keypoint 2 is the nose, the one nearest the box centre, so it must fall inside the box.
        assertTrue(face.detectionRect.contains(face.keypoints[2].x, face.keypoints[2].y));
        assertNull(none);
        // After close the manager's flag is false, so even the face picture gives null.
        assertNull(manager.detector(picture(128, 128, DARK, 64, 32, 96, 64, SKIN), new Size(256, 512)));
    }
}
