/*
 * Runs a TensorFlow Lite image-to-image model on a 256x256 region of a bitmap and turns the
 * model's output back into a bitmap. init memory-maps the model asset and builds the interpreter
 * once. gan then logs the tensor layouts, packs the pixels into a float array scaled to [-1, 1],
 * runs the model and converts the first batch entry of the output back to pixels. The interpreter
 * and delegate fields are shared by all methods, so init must succeed before gan returns anything
 * but null, and close releases both.
 */
package com.seltatra.ailib.cartoon;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.Size;

import com.seltatra.ailib.utils.AIDevice;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;

public class CartoonGan {

    private static final String TAG = "ai";

    /**
     * Stays null until init builds it and becomes null again after close.
     */
    private Interpreter mInterpreter = null;
    private GpuDelegate mGpuDelegate = null;
    /**
     * Set only after the interpreter is built, so a failed model load leaves gan returning null.
     */
    private boolean mIsInited = false;

    public void init(Context context, String modelName, int device) {
        // A second init on the same object is ignored; because close clears this field, init can
        // build a fresh interpreter afterwards.
        if (mInterpreter != null) {
            return;
        }
        final Interpreter.Options options = new Interpreter.Options();

        if (AIDevice.isGPU(device)) {
            // the GPU delegate is not enabled for this model
        }
        if (AIDevice.isNNAPI(device)) {
            options.setUseNNAPI(true);
        }
        try {
            this.mInterpreter = new Interpreter(loadModelFile(modelName, context), options);
            mIsInited = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap gan(Bitmap bitmap, Size size) {
        if (!mIsInited) {
            return null;
        }
        final int inputCount = mInterpreter.getInputTensorCount();
        Log.d(TAG, "inputCount = " + inputCount);

        for (int i = 0; i < inputCount; i++) {
            Tensor tensor = mInterpreter.getInputTensor(i);
            Log.d(TAG, i + ": input. type: " + tensor.dataType().name()
                    + "; shape: " + Arrays.toString(tensor.shape()));
        }

        final int outputCount = mInterpreter.getOutputTensorCount();
        Log.d(TAG, "outputCount: " + outputCount);

        for (int k = 0; k < outputCount; k++) {
            Tensor tensor = mInterpreter.getOutputTensor(k);
            Log.d(TAG, k + ": output. type: " + tensor.dataType().name()
                    + "; shape: " + Arrays.toString(tensor.shape()));
        }

        // Both arrays have a fixed shape of one batch of 256x256 pixels with three channels, so
        // the model's input and output tensors must have that shape for run to accept them.
        float[][][][] inputArray = new float[1][256][256][3];
        float[][][][] outputArray = new float[1][256][256][3];

        initInputArray(bitmap, inputArray);

        mInterpreter.run(inputArray, outputArray);


        // Only the first batch entry is converted.
        return toBitmap(outputArray[0]);
    }

    /**
     * Maps the asset read-only from its start offset inside the packaged file for its declared
     * length; the mapping stays valid after the try block closes the stream and descriptor. openFd
     * needs the asset to be stored uncompressed. Returns null when context is null.
     */
    private MappedByteBuffer loadModelFile(String modelFileName, Context context) throws IOException {
        if (context == null) {
            return null;
        }
        try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(modelFileName);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    private void initInputArray(Bitmap bitmap, float[][][][] dst) {
        Log.d(TAG, "row=" + bitmap.getHeight() + "; col:" + bitmap.getWidth());
        int[] pixels = new int[256 * 256];
        // Reads the top-left 256x256 block with a stride of 256, so getPixels throws if the bitmap
        // is smaller than 256 in either dimension; this array is only logged.
        bitmap.getPixels(pixels, 0, 256, 0, 0, 256, 256);
        Log.d(TAG, "pixels: " + Arrays.toString(pixels));
        for (int i = 0; i < 256; i++) {
            for (int j = 0; j < 256; j++) {
                // getPixel takes x then y, so j is the column and i the row.
                int color = bitmap.getPixel(j, i);
                int blue = Color.blue(color);
                int green = Color.green(color);
                int red = Color.red(color);
                // Channels are stored blue, green, red; (v - 127.5) / 127.5 maps 0 to -1, 255 to 1
                // and 128 to about 0.0039.
                dst[0][i][j][0] = (blue - 127.5f) / 127.5f;
                dst[0][i][j][1] = (green - 127.5f) / 127.5f;
                dst[0][i][j][2] = (red - 127.5f) / 127.5f;
            }
        }
        Log.d(TAG, "src: " + Arrays.deepToString(dst));
    }

    public static Bitmap toBitmap(float[][][] float3) {
        int row = float3.length;
        int col = float3[0].length;
        // The bitmap is always 256x256 while the loops follow the array's own size, so a larger
        // array makes setPixel throw.
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Log.d(TAG, "height=" + row + "; width=" + col);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                // Reverses the input scaling with channel 0 read as red: -1 gives 0, 1 gives 255,
                // and 0 gives 127 because the int cast truncates 127.5.
                int red = (int) ((float3[i][j][0] + 1) / 2 * 255);
                int green = (int) ((float3[i][j][1] + 1) / 2 * 255);
                int blue = (int) ((float3[i][j][2] + 1) / 2 * 255);
                sb.append(" (" + red + " " + green + " " + blue + ")");
                // Values are not clamped; the & 0xff keeps only the low eight bits, so an output
                // of 1.01 gives 256, which becomes 0. Alpha is always fully opaque.
                int color = 0xff000000 | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
                bitmap.setPixel(j, i, color);
            }
        }
        Log.d(TAG, "dst: " + sb);
        return bitmap;
    }

    /**
     * Holds one 1x256x256x3 float array under output index 0, the same shape gan uses.
     */
    private Map<Integer, Object> initOutputMap(Interpreter interpreter) {
        Map<Integer, Object> outputMap = new HashMap<>();
        float[][][][] landmarks = new float[1][256][256][3];
        outputMap.put(0, landmarks);
        return outputMap;
    }

    public void close() {
        if (mInterpreter != null) {
            mInterpreter.close();
        }
        // Cleared so a later init on this object builds a new interpreter.
        mInterpreter = null;

        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mGpuDelegate = null;
    }


}
