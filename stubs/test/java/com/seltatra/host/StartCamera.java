/*
 * The start command, with Robolectric as the Android host: starts CameraActivity as an app does,
 * with the "output" extra, while the camera shows the picture given with -Dframe; taps the capture
 * button, and says where the JPEG was saved and what the activity returned.
 */
package com.seltatra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltatra.mediapicker.R;
import com.seltatra.mediapicker.ui.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraTextureView.class)
public class StartCamera {

    /** How many frames after the tap the activity is given to find a face. */
    private static final int FRAMES_AFTER_TAP = 20;

    @Test
    public void start() throws InterruptedException {
        Activity activity = tapCapture(new File(System.getProperty("frame")).getAbsolutePath(),
                new File(System.getProperty("output")).getAbsolutePath());
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println(activity.isFinishing() ? "saved: " + result.getStringExtra("output")
                : "no face in " + FRAMES_AFTER_TAP + " frames after the tap: nothing saved, the activity stayed open");
        System.out.println("returned: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + (result != null ? ", output=" + result.getStringExtra("output") : ""));
    }

    /** Returns the activity once it finished or FRAMES_AFTER_TAP frames passed, then destroyed. */
    public static Activity tapCapture(String framePath, String output) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowCameraTextureView.installCamera(context, framePath);
        Intent intent = new Intent(context, CameraActivity.class).putExtra("output", output);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        Activity activity = controller.get();
        activity.findViewById(R.id.iv_capture).performClick();
        int last = ShadowCameraTextureView.framesServed() + FRAMES_AFTER_TAP;
        long deadline = System.currentTimeMillis() + 60_000;
        while (!activity.isFinishing() && ShadowCameraTextureView.framesServed() < last
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        controller.pause().stop().destroy();
        return activity;
    }
}
