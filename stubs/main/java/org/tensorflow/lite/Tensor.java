/*
 * Stand-in for TensorFlow Lite's Tensor (see Interpreter): an input or output of the model.
 */
package org.tensorflow.lite;

import org.tensorflow.lite.schema.TensorT;

import java.util.Arrays;

public final class Tensor {

    private final int[] shape;

    Tensor(TensorT tensor) {
        shape = tensor.getShape();
    }

    public int[] shape() {
        return shape.clone();
    }

    /** The stand-in computes in float32 alone. */
    public DataType dataType() {
        // Fixed here, where the library reports each tensor's own type.
        return DataType.FLOAT32;
    }

    int numElements() {
        return Arrays.stream(shape).reduce(1, (a, b) -> a * b);
    }
}
