/*
 * Writes the project's own small .tflite models, in place of the published ones, which can't be had
 * here: the shapes and value ranges that their callers expect, with operators that the Interpreter
 * stand-in computes; the README gives the command.
 */
package com.seltatra.ailib.models;

import org.tensorflow.lite.schema.BufferT;
import org.tensorflow.lite.schema.BuiltinOperator;
import org.tensorflow.lite.schema.BuiltinOptions;
import org.tensorflow.lite.schema.BuiltinOptionsUnion;
import org.tensorflow.lite.schema.ConcatenationOptionsT;
import org.tensorflow.lite.schema.Conv2DOptionsT;
import org.tensorflow.lite.schema.DepthToSpaceOptionsT;
import org.tensorflow.lite.schema.DivOptionsT;
import org.tensorflow.lite.schema.ModelT;
import org.tensorflow.lite.schema.OperatorCodeT;
import org.tensorflow.lite.schema.OperatorT;
import org.tensorflow.lite.schema.Padding;
import org.tensorflow.lite.schema.ReshapeOptionsT;
import org.tensorflow.lite.schema.SubGraphT;
import org.tensorflow.lite.schema.TensorT;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds each model by appending to shared lists. tensor() adds a named tensor and, when given
 * values, a little-endian float buffer. conv(), reshape() and op() each add one operator with its
 * own new operator code, and connect the operator to tensors by their list index. write() then
 * serializes a single subgraph whose input is the constructor's tensor and whose outputs are the
 * indices passed in. main takes the output directory as args[0] and writes four models, adding
 * operators in the order they run, because the subgraph keeps the list order as execution order.
 */
public class ModelWriter {

    /** Face landmarks: offsets in input pixels from the centroid of the picture's brightness. */
    private static final float[][] LANDMARK_OFFSETS = {{-16, -16}, {16, -16}, {0, 0}, {0, 20}, {0, 36}};
    /** BlazeFace keypoints (eyes, nose, mouth, ears): offsets from the box's centre, in box sizes. */
    private static final float[][] KEYPOINTS = {{-.2f, -.15f}, {.2f, -.15f}, {0, .05f}, {0, .25f}, {-.45f, 0}, {.45f, 0}};

    private final List<TensorT> mTensors = new ArrayList<>();
    private final List<BufferT> mBuffers = new ArrayList<>(List.of(new BufferT()));
    private final List<OperatorT> mOperators = new ArrayList<>();
    private final List<OperatorCodeT> mCodes = new ArrayList<>();
    private final int mInput;

    private ModelWriter(int... inputShape) {
        mInput = tensor("input", null, inputShape);
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[0]);
        // uint8.tflite: BGR in [-1,1] to RGB in [-1,1], a 3x3 blur half way to grey.
        ModelWriter cartoon = new ModelWriter(1, 256, 256, 3);
        float[] blur = new float[3 * 3 * 3 * 3];
        for (int i = 0; i < blur.length; i++) {
            blur[i] = ((i % 3 == 2 - i / 27 ? .5f : 0) + .5f / 3) / 9;
        }
        cartoon.write(dir.resolve("uint8.tflite"), cartoon.conv("output", cartoon.mInput, blur, new float[3], 1, Padding.SAME, 3, 1, 256, 256, 3));

        // waifu2x.tflite: a 64x64 picture padded by 6 to its bilinear 2x upscale, 128x128.
        ModelWriter waifu2x = new ModelWriter(1, 76, 76, 3);
        float[] subPixels = new float[12 * 13 * 13 * 3];
        for (int out = 0; out < 12; out++) {
            int dy = out / 6 == 0 ? -1 : 1, dx = out / 3 % 2 == 0 ? -1 : 1, at = (out * 13 + 6) * 13 * 3 + 6 * 3 + out % 3;
            subPixels[at] = 9 / 16f;
            subPixels[at + dy * 13 * 3] = 3 / 16f;
            subPixels[at + dx * 3] = 3 / 16f;
            subPixels[at + dy * 13 * 3 + dx * 3] = 1 / 16f;
        }
        int sub = waifu2x.conv("sub_pixels", waifu2x.mInput, subPixels, new float[12], 1, Padding.VALID, 13, 1, 64, 64, 12);
        DepthToSpaceOptionsT depthToSpace = new DepthToSpaceOptionsT();
        depthToSpace.setBlockSize(2);
        int upscaled = waifu2x.tensor("output", null, 1, 128, 128, 3);
        waifu2x.op(BuiltinOperator.DEPTH_TO_SPACE, BuiltinOptions.DepthToSpaceOptions, depthToSpace, upscaled, sub);
        waifu2x.write(dir.resolve("waifu2x.tflite"), upscaled);

        // face_landmark.tflite: 192x192 to x, y, z of each landmark in input pixels, and the
        // brightness summed over 8x8 blocks.
        ModelWriter landmark = new ModelWriter(1, 192, 192, 3);
        float[] mean = new float[8 * 8 * 3];
        Arrays.fill(mean, .5f / mean.length);
        int brightness = landmark.conv("brightness", landmark.mInput, mean, new float[]{.5f}, 8, Padding.VALID, 8, 1, 24, 24, 1);
        int n = LANDMARK_OFFSETS.length * 3;
        float[] moments = new float[n * 24 * 24];
        for (int i = 0; i < moments.length; i++) {
            int point = i / 576 / 3, axis = i / 576 % 3, block = i % 576;
            moments[i] = axis == 2 ? 0 : (axis == 0 ? block % 24 : block / 24) * 8 + 4 + LANDMARK_OFFSETS[point][axis];
        }
        int weighted = landmark.conv("weighted", brightness, moments, new float[n], 1, Padding.VALID, 24, 1, 1, 1, n);
        float[] ones = new float[24 * 24];
        Arrays.fill(ones, 1);
        int mass = landmark.conv("mass", brightness, ones, new float[]{1e-6f}, 1, Padding.VALID, 24, 1, 1, 1, 1);
        int landmarks = landmark.tensor("landmarks", null, 1, 1, 1, n);
        landmark.op(BuiltinOperator.DIV, BuiltinOptions.DivOptions, new DivOptionsT(), landmarks, weighted, mass);
        landmark.write(dir.resolve("face_landmark.tflite"), landmarks, mass);

        // blazeface.tflite: 128x128 RGB in [-1,1] to regressors [1,896,16] and classificators
        // [1,896,1]. An anchor scores 16 * (red - blue) - 4 averaged over its cell (8 px for the 16x16
        // grid, 16 px for the 8x8 grid); every box is a 24 px square on its anchor, with KEYPOINTS.
        ModelWriter blazeFace = new ModelWriter(1, 128, 128, 3);
        float[] redMinusBlue = new float[8 * 8 * 3];
        for (int i = 0; i < redMinusBlue.length; i += 3) {
            redMinusBlue[i] = 16f / 64;
            redMinusBlue[i + 2] = -16f / 64;
        }
        int fine = blazeFace.conv("fine_scores", blazeFace.mInput, redMinusBlue, new float[]{-4}, 8, Padding.VALID, 8, 1, 16, 16, 1);
        int coarse = blazeFace.conv("coarse_scores", fine, new float[]{.25f, .25f, .25f, .25f}, new float[1], 2, Padding.VALID, 2, 1, 8, 8, 1);
        float[] box = new float[14 * 16];
        for (int i = 0; i < box.length; i++) {
            int coordinate = i % 16;
            box[i] = coordinate < 2 ? 0 : coordinate < 4 ? 24 : KEYPOINTS[(coordinate - 4) / 2][coordinate % 2] * 24;
        }
        int boxes = blazeFace.conv("boxes", coarse, new float[box.length], box, 1, Padding.VALID, 1, 1, 8, 8, box.length);
        ConcatenationOptionsT alongAnchors = new ConcatenationOptionsT();
        alongAnchors.setAxis(1);
        int classificators = blazeFace.tensor("classificators", null, 1, 896, 1);
        blazeFace.op(BuiltinOperator.CONCATENATION, BuiltinOptions.ConcatenationOptions, alongAnchors, classificators,
                blazeFace.anchorScores(fine, 16, 2), blazeFace.anchorScores(coarse, 8, 6));
        blazeFace.write(dir.resolve("blazeface.tflite"), blazeFace.reshape(boxes, 1, 896, 16), classificators);
    }

    /** The scores [1,grid*grid*count,1] of a grid with count anchors a cell. */
    private int anchorScores(int scores, int grid, int count) {
        float[] ones = new float[count];
        Arrays.fill(ones, 1);
        return reshape(conv("scores" + grid, scores, ones, new float[count], 1, Padding.VALID, 1, 1, grid, grid, count),
                1, grid * grid * count, 1);
    }

    private int tensor(String name, float[] values, int... shape) {
        TensorT tensor = new TensorT();
        tensor.setName(name);
        tensor.setShape(shape);
        if (values != null) {
            ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asFloatBuffer().put(values);
            BufferT buffer = new BufferT();
            buffer.setData(new int[values.length * 4]);
            for (int i = 0; i < buffer.getData().length; i++) {
                buffer.getData()[i] = bytes.get(i) & 0xff;
            }
            tensor.setBuffer(mBuffers.size());
            mBuffers.add(buffer);
        }
        mTensors.add(tensor);
        return mTensors.size() - 1;
    }

    /** A square kernel x kernel convolution; the filter is [out, kernel, kernel, in]. */
    private int conv(String name, int input, float[] filter, float[] bias, int stride, byte padding, int kernel, int... outShape) {
        int out = outShape[3];
        Conv2DOptionsT options = new Conv2DOptionsT();
        options.setPadding(padding);
        options.setStrideH(stride);
        options.setStrideW(stride);
        int output = tensor(name, null, outShape);
        op(BuiltinOperator.CONV_2D, BuiltinOptions.Conv2DOptions, options, output, input,
                tensor(name + "/filter", filter, out, kernel, kernel, filter.length / (out * kernel * kernel)),
                tensor(name + "/bias", bias, out));
        return output;
    }

    private int reshape(int input, int... shape) {
        ReshapeOptionsT options = new ReshapeOptionsT();
        options.setNewShape(shape);
        int output = tensor(mTensors.get(input).getName() + "/reshaped", null, shape);
        op(BuiltinOperator.RESHAPE, BuiltinOptions.ReshapeOptions, options, output, input);
        return output;
    }

    private void op(int builtin, byte optionsType, Object options, int output, int... inputs) {
        OperatorCodeT code = new OperatorCodeT();
        code.setBuiltinCode(builtin);
        code.setDeprecatedBuiltinCode((byte) builtin);
        mCodes.add(code);
        BuiltinOptionsUnion union = new BuiltinOptionsUnion();
        union.setType(optionsType);
        union.setValue(options);
        OperatorT op = new OperatorT();
        op.setOpcodeIndex(mCodes.size() - 1);
        op.setInputs(inputs);
        op.setOutputs(new int[]{output});
        op.setBuiltinOptions(union);
        mOperators.add(op);
    }

    private void write(Path file, int... outputs) throws IOException {
        SubGraphT graph = new SubGraphT();
        graph.setTensors(mTensors.toArray(new TensorT[0]));
        graph.setInputs(new int[]{mInput});
        graph.setOutputs(outputs);
        graph.setOperators(mOperators.toArray(new OperatorT[0]));
        ModelT model = new ModelT();
        model.setVersion(3);
        model.setOperatorCodes(mCodes.toArray(new OperatorCodeT[0]));
        model.setSubgraphs(new SubGraphT[]{graph});
        model.setBuffers(mBuffers.toArray(new BufferT[0]));
        Files.write(file, model.serializeToBinary());
    }
}
