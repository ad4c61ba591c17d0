/*
 * Keeps one process-wide FaceLandmark behind a lazily created singleton, set up through the nested
 * holder class on the first getInstance call. init closes any earlier model and loads the landmark
 * asset with the device from AIConstants, close releases it, and detect forwards only while the
 * running flag is set, otherwise returning null.
 */
package com.seltatra.ailib.facelandmarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;

import com.seltatra.ailib.utils.AIConstants;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Point;

public class FaceLandmarksManager {


    private FaceLandmark mFaceLandmark;
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private static class INSTANCE{
        private static FaceLandmarksManager instance = new FaceLandmarksManager();
    }
    
    public static FaceLandmarksManager getInstance() {
       return INSTANCE.instance;
    }


    public void init(Context context) {
        if (mFaceLandmark != null) {
            mFaceLandmark.close();
        }
        mFaceLandmark = new FaceLandmark();
        mFaceLandmark.init(context, "face_landmark.tflite", AIConstants.getDevice());
        // Set even if loading failed, in which case FaceLandmark.detect returns null.
        mIsRunning.set(true);
    }

    public void close() {
        // Needs a prior init, as the field is null before it.
        mFaceLandmark.close();
        this.mIsRunning.set(false);
    }

    public boolean isInited() {
        return mIsRunning.get();
    }

    public ArrayList<Point> detect(Bitmap bitmap, Size size) {
        if (isInited()) {
            return mFaceLandmark.detect(bitmap, size);
        }
        return null;
    }
}
