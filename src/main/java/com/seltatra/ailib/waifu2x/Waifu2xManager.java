/*
 * Holds one Waifu2x instance for the whole process; the nested holder class creates it on first
 * getInstance. init replaces any earlier instance with a freshly loaded "waifu2x.tflite" model,
 * and scale forwards only while the running flag is set.
 */
package com.seltatra.ailib.waifu2x;

import android.content.Context;
import android.graphics.Bitmap;

import com.seltatra.ailib.utils.AIConstants;

import java.util.concurrent.atomic.AtomicBoolean;

public class Waifu2xManager {

    private AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private Waifu2x waifu2x;

    private static class INSTANCE {
        private static Waifu2xManager instance = new Waifu2xManager();
    }

    public static Waifu2xManager getInstance() {
        return INSTANCE.instance;
    }

    public void init(Context context) {
        if (waifu2x != null) {
            waifu2x.close();
        }
        waifu2x = new Waifu2x();
        waifu2x.init(context, "waifu2x.tflite", AIConstants.getDevice());
        // Set even if the model failed to load; scale then returns null through Waifu2x.
        mIsRunning.set(true);
    }

    /**
     * Needs a prior init, since waifu2x is null until then.
     */
    public void close() {
        waifu2x.close();
        mIsRunning.set(false);
    }

    public boolean isInited() {
        return mIsRunning.get();
    }

    public Bitmap scale(Bitmap content) {
        if (isInited()) {
            return waifu2x.scale(content);
        }
        return null;
    }
}
