/*
 * Serves as the drawing overlay; it adds nothing to TextureView but the two-argument constructor
 * that inflation from a layout calls.
 */
package com.seltatra.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The overlay above the camera preview that detections are drawn on with lockCanvas().
 */
public class SkeletonTextureView extends TextureView {

    public SkeletonTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
