/*
 * Holds one detection as a box and its keypoint array. The fields are final, but the RectF, the
 * PointF objects and the array they refer to can still be changed.
 */
package com.seltatra.ailib.blazeface;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A face found by BlazeFace, in the coordinates of the size given to the detector: its box and six
 * keypoints (right eye, left eye, nose tip, mouth, right ear, left ear).
 */
public class Face {

    public final RectF detectionRect;
    public final PointF[] keypoints;

    public Face(RectF detectionRect, PointF[] keypoints) {
        this.detectionRect = detectionRect;
        this.keypoints = keypoints;
    }
}
