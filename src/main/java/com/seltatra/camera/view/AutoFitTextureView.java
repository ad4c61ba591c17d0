/*
 * Shows the camera preview; it adds nothing to TextureView but the two-argument constructor that
 * inflation from a layout calls.
 */
package com.seltatra.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The view that Camera2 shows the camera's preview on, filling its place like the overlay above it.
 */
public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
