/*
 * Stand-in for TensorFlow Lite's DataType (see Interpreter): the one type that the stand-in
 * computes in.
 */
package org.tensorflow.lite;

public enum DataType {
    /**
     * Only FLOAT32, unlike the library's enum.
     */
    FLOAT32
}
