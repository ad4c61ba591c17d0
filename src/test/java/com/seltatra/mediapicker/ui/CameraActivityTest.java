/*
 * Drives the camera activity through StartCamera.tapCapture with a prepared frame file and an
 * output path, while ShadowCameraTextureView serves the frames and records the overlay canvas.
 * With a face, the test expects the activity to finish with RESULT_OK, return the output path,
 * write a decodable picture and draw six circles. Without a face, it expects no file, no overlay
 * drawing, no further frames after pause and destroy, and a closed BlazeFaceManager.
 */
package com.seltatra.mediapicker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.seltatra.ailib.ModelManagersTest.picture;
import static com.seltatra.ailib.blazeface.BlazeFaceManagerTest.DARK;
import static com.seltatra.ailib.blazeface.BlazeFaceManagerTest.SKIN;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.TextureView;

import com.seltatra.ailib.blazeface.BlazeFaceManager;
import com.seltatra.host.ShadowCameraTextureView;
import com.seltatra.host.StartCamera;
import com.seltatra.mediapicker.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraTextureView.class)
public class CameraActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A dark 240x320 camera frame, with a skin-coloured face at its centre when face is true. */
    private String frame(boolean face) throws IOException {
        // TemporaryFolder.newFile throws if the file already exists, so frame is called only once
        // per test.
        File file = folder.newFile("frame.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 100 px square at columns 70 to 169 and rows 110 to 209, centred on the frame's
            // centre (120, 160); with face false it has the background colour, so the frame is
            // plain dark. PNG ignores the quality argument.
            picture(240, 320, DARK, 70, 110, 170, 210, face ? SKIN : DARK).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void tapSavesTheNextFrameWithAFaceAndReturnsItsPath() throws Exception {
        // Not created here, so its existence later shows that the activity wrote it.
        File output = new File(folder.getRoot(), "picture.jpg");
        Activity activity = StartCamera.tapCapture(frame(true), output.getPath());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Compared with the absolute path, while tapCapture was given output.getPath().
        assertEquals(output.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("output"));
        assertNotNull(BitmapFactory.decodeFile(output.getPath()));
        // The face's six keypoints on the overlay.
        ShadowCanvas overlay = Shadow.extract(ShadowCameraTextureView.postedCanvasOf((TextureView) activity.findViewById(R.id.stv)));
        // Six is one circle per keypoint of a single Face.
        assertEquals(6, overlay.getCirclePaintHistoryCount());
    }

    @Test
    public void withoutAFaceTheTapSavesNothingAndPauseAndDestroyStopTheWork() throws Exception {
        File output = new File(folder.getRoot(), "picture.jpg");
        Activity activity = StartCamera.tapCapture(frame(false), output.getPath());

        assertFalse(activity.isFinishing());
        assertFalse(output.exists());
        // Null means nothing was posted on the overlay.
        assertNull(ShadowCameraTextureView.postedCanvasOf((TextureView) activity.findViewById(R.id.stv)));
        // Paused and destroyed: no more frames, the face model closed.
        int frames = ShadowCameraTextureView.framesServed();
        Thread.sleep(200);
        // A loop still running would serve another frame within the 200 ms wait, so an unchanged
        // count shows the frames stopped.
        assertEquals(frames, ShadowCameraTextureView.framesServed());
        // The manager is shared with BlazeFaceManagerTest, so this reads the same process-wide
        // flag.
        assertFalse(BlazeFaceManager.getInstance().isInited());
    }
}
