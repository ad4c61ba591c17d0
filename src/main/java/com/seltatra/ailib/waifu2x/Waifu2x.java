/*
 * Runs a TensorFlow Lite image model on an Android bitmap. init loads the model from assets into
 * an Interpreter, with a GPU delegate or NNAPI if requested. scale then pads the bitmap, copies
 * its pixels into a float input tensor normalized to [0,1], runs the model and turns the first
 * output batch back into an opaque ARGB bitmap. close releases the interpreter and delegate; after
 * that, scale returns null until init runs again.
 */
package com.seltatra.ailib.waifu2x;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.seltatra.ailib.utils.AIDevice;
import com.seltatra.ailib.utils.AIImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;

public class Waifu2x {

    private static final String TAG = "ai_" + Waifu2x.class.getSimpleName();

    private Interpreter mInterpreter = null;
    private GpuDelegate mGpuDelegate = null;

    private boolean mIsInited = false;

    /**
     * Does nothing if an interpreter already exists. If loading throws, the exception is only
     * printed and mInterpreter stays null, so scale keeps returning null even though mIsInited is
     * set.
     */
    public void init(Context context, String model, int device) {
        if (mInterpreter != null) {
            return;
        }
        Interpreter.Options options = new Interpreter.Options();
        // The delegate is kept in a field so close can release it after the interpreter that uses
        // it.
        if (AIDevice.isGPU(device)) {
            mGpuDelegate = new GpuDelegate();
            options.addDelegate(mGpuDelegate);
        }
        if (AIDevice.isNNAPI(device)) {
            options.setUseNNAPI(true);
        }

        try {
            mInterpreter = new Interpreter(loadModelFile(model, context), options);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mIsInited = true;
    }

    public Bitmap scale(Bitmap content) {
        // nothing to run without a loaded model
        if (!mIsInited || mInterpreter == null) {
            return null;
        }
        Bitmap bitmap = AIImageUtils.padBitmap(content, 6, 6);

        // dump input and output

        int inputCount = mInterpreter.getInputTensorCount();
        Log.d(TAG, "inputCount = " + inputCount);
        for (int i = 0; i < inputCount; i++) {
            Tensor tensor = mInterpreter.getInputTensor(i);
            Log.d(TAG, i + ": input. type: " + tensor.dataType().name() + "; shape: " + Arrays.toString(tensor.shape()));
        }

        int outputCount = mInterpreter.getOutputTensorCount();
        Log.d(TAG, "outputCount: " + outputCount);
        for (int i = 0; i < outputCount; i++) {
            Tensor tensor = mInterpreter.getOutputTensor(i);
            Log.d(TAG, i + ": output. type: " + tensor.dataType().name() + "; shape: " + Arrays.toString(tensor.shape()));
        }

        // Both arrays are sized from the tensor shapes, read as batch, height, width, channels, so
        // the model alone decides the input and output sizes.
        int[] inputShape = mInterpreter.getInputTensor(0).shape();
        float[][][][] input = (float[][][][]) Array.newInstance(float.class, inputShape[0], inputShape[1], inputShape[2], inputShape[3]);

        int[] outputShape = mInterpreter.getOutputTensor(0).shape();
        float[][][][] output = (float[][][][]) Array.newInstance(float.class, outputShape[0], outputShape[1], outputShape[2], outputShape[3]);

        // The padded bitmap must be at least as tall and wide as the input tensor, because one
        // pixel is read per tensor cell and getPixel throws outside the bitmap. A larger bitmap
        // contributes only its top-left region.
        initInputArray(bitmap, input, inputShape[1], inputShape[2]);

        // run model
        mInterpreter.run(input, output);

        // Only batch 0 of the output becomes the result.
        return toBitmap(output[0]);
    }

    /**
     * Each channel is clamped to [0,1], multiplied by 255 and truncated, so 0.5 gives 127, -0.1
     * gives 0 and 1.2 gives 255. Alpha is always 0xFF, and rows become the bitmap height.
     */
    public static Bitmap toBitmap(float[][][] result) {
        Bitmap bitmap;

        int row = result.length;
        int col = result[0].length;

        bitmap = Bitmap.createBitmap(col, row, Bitmap.Config.ARGB_8888);
        Log.d("ai", "height=" + row + "; width=" + col);
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                float pixelR = Math.min(Math.max(0f, result[i][j][0]), 1f);
                int R = ((int)(pixelR * 255.0f)) & 0xff;

                float pixelG = Math.min(Math.max(0f, result[i][j][1]), 1f);
                int G = ((int)(pixelG * 255.0f)) & 0xff;

                float pixelB = Math.min(Math.max(0f, result[i][j][2]), 1f);
                int B = ((int)(pixelB * 255.0f)) & 0xff;

                int pixel = 0xFF << 24 | R << 16 | G << 8 | B;
                bitmap.setPixel(j, i, pixel);
            }
        }
        return bitmap;
    }

    /**
     * Returns null when context is null. Otherwise it maps the asset's byte range read-only, from
     * its start offset for its declared length, which needs the asset stored uncompressed. The
     * mapping stays usable after try-with-resources closes the stream and descriptor.
     */
    private MappedByteBuffer loadModelFile(String model, Context context) throws IOException {
        if (context == null) {
            return null;
        }
        try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(model);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {

            FileChannel fileChannel = inputStream.getChannel();

            long startOffset = fileDescriptor.getStartOffset();

            long declaredLength = fileDescriptor.getDeclaredLength();

            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /**
     * For pixel (column j, row i), writes red, green and blue in that order along the last axis,
     * each divided by 255, so a channel value of 51 becomes 0.2.
     */
    private void initInputArray(Bitmap content, float[][][][] input, int row, int col) {
        // fill to input

        Log.d("ai", "row=" + content.getHeight() + "; col:" + content.getWidth());

        int r;
        int g;
        int b;

        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                int pixel = content.getPixel(j, i);
                b = Color.blue(pixel);
                g = Color.green(pixel);
                r = Color.red(pixel);

                input[0][i][j][0] = r / 255f;
                input[0][i][j][1] = g / 255f;
                input[0][i][j][2] = b / 255f;
            }
        }
    }

    /**
     * mIsInited stays true, but scale returns null because mInterpreter is null, and a later init
     * builds a new interpreter.
     */
    public void close() {
        if (mInterpreter != null) {
            mInterpreter.close();
        }
        mInterpreter = null;

        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mGpuDelegate = null;
    }
}
