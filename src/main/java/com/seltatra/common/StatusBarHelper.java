/*
 * Hides the status bar with the window flag FLAG_FULLSCREEN; passing the flag as both value and
 * mask sets it and leaves every other window flag as it was.
 */
package com.seltatra.common;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarHelper {

    /**
     * Lays the activity out full screen, without the status bar. Call it before setContentView.
     */
    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
