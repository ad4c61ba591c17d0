/*
 * Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow:tensorflow-lite-gpu, Android native
 * code only). The Interpreter stand-in always computes on the CPU, so this holds nothing.
 */
package org.tensorflow.lite.gpu;

public class GpuDelegate {

    /**
     * Empty here; the library frees the native delegate.
     */
    public void close() {
    }
}
