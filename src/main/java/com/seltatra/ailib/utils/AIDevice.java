/*
 * Names the integer device codes and tests for the two that change how a model is loaded; any
 * other value, such as CPU, gets the default options.
 */
package com.seltatra.ailib.utils;

/** The device values that a model is loaded with. */
public class AIDevice {

    public static final int CPU = 0;
    public static final int GPU = 1;
    public static final int NNAPI = 2;

    public static boolean isGPU(int device) {
        return device == GPU;
    }

    public static boolean isNNAPI(int device) {
        return device == NNAPI;
    }
}
