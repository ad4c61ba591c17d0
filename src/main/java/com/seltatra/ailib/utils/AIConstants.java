/*
 * Fixes the device for every model manager to CPU.
 */
package com.seltatra.ailib.utils;

public class AIConstants {

    /**
     * The device that every manager loads its model on.
     */
    public static int getDevice() {
        return AIDevice.CPU;
    }
}
