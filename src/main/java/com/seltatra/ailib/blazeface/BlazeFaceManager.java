/*
 * Keeps one BlazeFace for the whole process behind an AtomicBoolean, so detector forwards a frame
 * only between init and close. Each init builds a fresh BlazeFace with the configured device.
 */
package com.seltatra.ailib.blazeface;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;

import com.seltatra.ailib.utils.AIConstants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide holder for one BlazeFace. The nested class creates the instance on the first
 * getInstance() call.
 */
public class BlazeFaceManager {

    private BlazeFace mBlazeFace;
    /**
     * Atomic because frames may be passed in on a thread other than the one that calls init and
     * close.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private static class INSTANCE {
        /**
         * The JVM initialises the holder class once, so concurrent first calls to getInstance
         * still get one instance.
         */
        private static BlazeFaceManager instance = new BlazeFaceManager();
    }

    public static BlazeFaceManager getInstance() {
        return INSTANCE.instance;
    }

    /**
     * Loads the asset blazeface.tflite on the device chosen by AIConstants, then marks the manager
     * running.
     */
    public void init(Context context) {
        mBlazeFace = new BlazeFace();
        mBlazeFace.init(context, "blazeface.tflite", AIConstants.getDevice());
        // Set even if the model failed to load; detector then gets null back from BlazeFace.
        mIsRunning.set(true);
    }

    /**
     * Must follow init(), since mBlazeFace is null before it.
     */
    public void close() {
        mBlazeFace.close();
        this.mIsRunning.set(false);
    }

    public boolean isInited() {
        return mIsRunning.get();
    }

    /**
     * Returns null before init, after close, and when the 128x128 bitmap holds no face.
     */
    public Face detector(Bitmap bitmap, Size size) {
        if (isInited()) {
            return mBlazeFace.detector(bitmap, size);
        }
        return null;
    }
}
