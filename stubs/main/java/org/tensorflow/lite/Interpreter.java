/*
 * Stand-in for TensorFlow Lite's Interpreter, whose library runs only as Android native code: it
 * reads a real .tflite file with the schema classes of org.tensorflow:tensorflow-lite-metadata and
 * computes, in float32 on the CPU (batch 1, NHWC), the operators that the project's models use.
 * Others throw; NNAPI and delegates change nothing.
 */
package org.tensorflow.lite;

import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.schema.ActivationFunctionType;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.Conv2DOptionsT;
import org.tensorflow.lite.schema.Model;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.OperatorCodeT;
import org.tensorflow.lite.schema.OperatorT;
import org.tensorflow.lite.schema.Padding;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;

public final class Interpreter {

    public static class Options {

        /**
         * The flag is ignored here; in the library it turns on NNAPI.
         */
        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }

        /**
         * The delegate is dropped here; the library runs the graph through it.
         */
        public Options addDelegate(GpuDelegate delegate) {
            return this;
        }
    }

    private SubGraphT mGraph;
    private OperatorCodeT[] mCodes;
    /** One flat array per tensor, constants read once. */
    private float[][] mConstants;

    public Interpreter(ByteBuffer model, Options options) {
        Model flat = Model.getRootAsModel(model.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        ModelT modelT = flat.unpack();
        mGraph = modelT.getSubgraphs()[0];
        mCodes = modelT.getOperatorCodes();
        TensorT[] tensors = mGraph.getTensors();
        mConstants = new float[tensors.length][];
        for (int i = 0; i < tensors.length; i++) {
            ByteBuffer data = flat.buffers((int) tensors[i].getBuffer()).dataAsByteBuffer();
            mConstants[i] = new float[data == null ? 0 : data.remaining() / 4];
            if (data != null) {
                data.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(mConstants[i]);
            }
        }
    }

    public int getInputTensorCount() {
        return mGraph.getInputs().length;
    }

    public Tensor getInputTensor(int index) {
        return new Tensor(mGraph.getTensors()[mGraph.getInputs()[index]]);
    }

    public int getOutputTensorCount() {
        return mGraph.getOutputs().length;
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(mGraph.getTensors()[mGraph.getOutputs()[index]]);
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
    }

    /**
     * Inputs are multi-dimensional float arrays or ByteBuffers of floats in their own byte order;
     * outputs are multi-dimensional float arrays, written in place.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        float[][] values = mConstants.clone();
        for (int i = 0; i < inputs.length; i++) {
            float[] input = new float[getInputTensor(i).numElements()];
            if (inputs[i] instanceof ByteBuffer) {
                ByteBuffer buffer = ((ByteBuffer) inputs[i]).duplicate().order(((ByteBuffer) inputs[i]).order());
                buffer.rewind().asFloatBuffer().get(input);
            } else {
                copy(inputs[i], input, 0, false);
            }
            values[mGraph.getInputs()[i]] = input;
        }
        for (OperatorT op : mGraph.getOperators()) {
            values[op.getOutputs()[0]] = compute(op, values);
        }
        for (Map.Entry<Integer, Object> output : outputs.entrySet()) {
            // Each output must be a float array, nested or flat; the library also takes
            // ByteBuffers, which fail here with a ClassCastException.
            copy(output.getValue(), values[mGraph.getOutputs()[output.getKey()]], 0, true);
        }
    }

    public void close() {
        // Only the graph is dropped, so later calls throw NullPointerException, where the library
        // throws IllegalStateException.
        mGraph = null;
    }

    private float[] compute(OperatorT op, float[][] values) {
        TensorT[] tensors = mGraph.getTensors();
        int[] in = op.getInputs();
        int[] outShape = tensors[op.getOutputs()[0]].getShape();
        OperatorCodeT code = mCodes[(int) op.getOpcodeIndex()];
        int builtin = Math.max(code.getBuiltinCode(), code.getDeprecatedBuiltinCode());
        switch (builtin) {
            case BuiltinOperator.CONV_2D:
                return conv2d(values[in[0]], tensors[in[0]].getShape(), values[in[1]],
                        tensors[in[1]].getShape(), values[in[2]], outShape,
                        op.getBuiltinOptions().asConv2DOptions());
            case BuiltinOperator.DEPTH_TO_SPACE:
                return depthToSpace(values[in[0]], tensors[in[0]].getShape(),
                        op.getBuiltinOptions().asDepthToSpaceOptions().getBlockSize());
            case BuiltinOperator.RESHAPE:
                return values[in[0]];
            case BuiltinOperator.CONCATENATION:
                return concatenation(in, values, op.getBuiltinOptions().asConcatenationOptions().getAxis(), outShape);
            case BuiltinOperator.DIV:
                float[] a = values[in[0]];
                float[] b = values[in[1]];
                float[] quotient = new float[a.length];
                for (int i = 0; i < a.length; i++) {
                    // The divisor broadcasts only from a single element, where the library
                    // broadcasts any compatible shapes, and DIV's fused activation is not applied.
                    quotient[i] = a[i] / b[b.length == 1 ? 0 : i];
                }
                return quotient;
            default:
                // Other operators throw here, while the library computes them.
                throw new UnsupportedOperationException(BuiltinOperator.name(builtin) + " is not computed here");
        }
    }

    /** input [1,H,W,C], filter [O,KH,KW,C], bias [O], output [1,OH,OW,O]. */
    private static float[] conv2d(float[] input, int[] inShape, float[] filter, int[] filterShape,
                                  float[] bias, int[] outShape, Conv2DOptionsT options) {
        if (options.getFusedActivationFunction() != ActivationFunctionType.NONE) {
            // The library applies fused activations; here they throw.
            throw new UnsupportedOperationException("fused activations are not computed");
        }
        int h = inShape[1], w = inShape[2], c = inShape[3];
        int kh = filterShape[1], kw = filterShape[2];
        int oh = outShape[1], ow = outShape[2], o = outShape[3];
        // Dilation factors in the options are ignored, unlike in the library.
        int sh = options.getStrideH(), sw = options.getStrideW();
        int top = 0, left = 0;
        if (options.getPadding() == Padding.SAME) {
            top = Math.max((oh - 1) * sh + kh - h, 0) / 2;
            left = Math.max((ow - 1) * sw + kw - w, 0) / 2;
        }
        float[] out = new float[oh * ow * o];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                for (int k = 0; k < o; k++) {
                    float sum = bias[k];
                    for (int dy = 0; dy < kh; dy++) {
                        int iy = y * sh - top + dy;
                        for (int dx = 0; dx < kw && iy >= 0 && iy < h; dx++) {
                            int ix = x * sw - left + dx;
                            if (ix < 0 || ix >= w) {
                                continue;
                            }
                            int at = (iy * w + ix) * c;
                            int f = ((k * kh + dy) * kw + dx) * c;
                            for (int i = 0; i < c; i++) {
                                sum += input[at + i] * filter[f + i];
                            }
                        }
                    }
                    out[(y * ow + x) * o + k] = sum;
                }
            }
        }
        return out;
    }

    /** [1,H,W,C*bs*bs] to [1,H*bs,W*bs,C]: channel block (dy*bs+dx) goes to that sub-pixel. */
    private static float[] depthToSpace(float[] input, int[] inShape, int bs) {
        int h = inShape[1], w = inShape[2], c = inShape[3] / (bs * bs);
        float[] out = new float[input.length];
        for (int y = 0; y < h * bs; y++) {
            for (int x = 0; x < w * bs; x++) {
                int from = ((y / bs) * w + x / bs) * inShape[3] + ((y % bs) * bs + x % bs) * c;
                System.arraycopy(input, from, out, (y * w * bs + x) * c, c);
            }
        }
        return out;
    }

    private static float[] concatenation(int[] inputs, float[][] values, int axis, int[] outShape) {
        int outer = 1;
        for (int i = 0; i < (axis < 0 ? axis + outShape.length : axis); i++) {
            outer *= outShape[i];
        }
        int size = 0;
        for (int in : inputs) {
            size += values[in].length;
        }
        float[] out = new float[size];
        int at = 0;
        for (int n = 0; n < outer; n++) {
            for (int in : inputs) {
                int chunk = values[in].length / outer;
                System.arraycopy(values[in], n * chunk, out, at, chunk);
                at += chunk;
            }
        }
        return out;
    }

    /** Copies between a multi-dimensional float array and a flat one; returns the end position. */
    private static int copy(Object array, float[] flat, int at, boolean toArray) {
        if (array instanceof float[]) {
            float[] values = (float[]) array;
            System.arraycopy(toArray ? flat : values, toArray ? at : 0, toArray ? values : flat, toArray ? 0 : at, values.length);
            return at + values.length;
        }
        for (Object item : (Object[]) array) {
            at = copy(item, flat, at, toArray);
        }
        return at;
    }
}
