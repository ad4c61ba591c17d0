/*
 * Runs a TensorFlow Lite face-landmark model on a bitmap and returns landmark positions scaled to
 * a caller-given size. init memory-maps the model asset and builds one interpreter, optionally
 * with a GPU delegate or NNAPI. detect logs the tensor layouts, packs the whole bitmap as
 * normalized floats into a direct buffer, allocates output arrays from the model's own output
 * shapes, and reads the first output as a flat run of x, y, z triples. The interpreter and
 * delegate are shared fields that close releases together.
 */
package com.seltatra.ailib.facelandmarks;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Size;

import com.seltatra.ailib.utils.AIDevice;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Point;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;
import org.tensorflow.lite.gpu.GpuDelegate;

public class FaceLandmark {

    private static final String TAG = "ai_" + FaceLandmark.class.getSimpleName();

    private Interpreter mInterpreter = null;
    private GpuDelegate mGpuDelegate = null;
    private boolean mIsInited = false;

    public void init(Context context, String modelName, int device) {
        // A repeated init is ignored until close clears the interpreter.
        if (mInterpreter != null) {
            return;
        }
        final Interpreter.Options options = new Interpreter.Options();

        if (AIDevice.isGPU(device)) {
            // Kept in a field so close can release it after the interpreter that uses it.
            mGpuDelegate = new GpuDelegate();
            options.addDelegate(mGpuDelegate);
        }
        if (AIDevice.isNNAPI(device)) {
            options.setUseNNAPI(true);
        }
        try {
            this.mInterpreter = new Interpreter(loadModelFile(modelName, context), options);
            // Only reached when the model loaded; on an IOException detect keeps returning null.
            mIsInited = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Point> detect(Bitmap bitmap, Size size) {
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
        // The interpreter takes inputs as an array in input-index order, here a single buffer.
        ByteBuffer[] inputArray = {initInputArray(bitmap)};

        // Outputs are keyed by output tensor index, and each array is filled in place by the run.
        Map<Integer, Object> outputMap = initOutputMap(mInterpreter);

        mInterpreter.runForMultipleInputsOutputs(inputArray, outputMap);

        // Output 1 is used only for logging its first element.
        float[][][][] other = (float[][][][]) outputMap.get(1);
        Log.d(TAG, " other>>>>> " + other[0][0][0][0]);
        
        float[][][] output0 = ((float[][][][]) outputMap.get(0))[0];
        // Takes the channel vector at batch 0, row 0, column 0, so the landmark values must lie
        // along the last dimension of output 0.
        float[] landmark = output0[0][0];


        // Landmarks come in the bitmap's pixel space and are rescaled to size.
        return toPoints(landmark, bitmap.getWidth(), bitmap.getHeight(), size);
    }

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

    /**
     * Fills a direct buffer row by row with red, green and blue floats for every pixel; (v - 128)
     * / 128 maps 0 to -1, 128 to 0 and 255 to 0.9921875. The byte count follows the bitmap, so it
     * equals the input tensor's size only when the bitmap already has the model's input height and
     * width.
     */
    private ByteBuffer initInputArray(Bitmap bitmap) {
        // 4 bytes per float, 3 channels per pixel
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * bitmap.getHeight() * bitmap.getWidth() * 3);
        // The interpreter reads the raw bytes in native order.
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.rewind();
        for (int i = 0; i < bitmap.getHeight(); i++) {
            for (int j = 0; j < bitmap.getWidth(); j++) {
                // getPixel takes x then y, so j is the column.
                int pixelValue = bitmap.getPixel(j, i);
                byteBuffer.putFloat((((pixelValue >> 16) & 0xFF) - 128f) / 128f);
                byteBuffer.putFloat((((pixelValue >> 8) & 0xFF) - 128f) / 128f);
                byteBuffer.putFloat(((pixelValue & 0xFF) - 128f) / 128f);
            }
        }

        return byteBuffer;
    }


    /**
     * Allocates arrays sized from output tensors 0 and 1; each must be four-dimensional or
     * shape[3] throws ArrayIndexOutOfBoundsException, and any further outputs get no array.
     */
    private Map<Integer, Object> initOutputMap(Interpreter interpreter) {
        Map<Integer, Object> outputMap = new HashMap<>();

        final int[] shape0 = interpreter.getOutputTensor(0).shape();
        final int o0b = shape0[0];
        final int o0h = shape0[1];
        final int o0w = shape0[2];
        final int o0c = shape0[3];
        float[][][][] landmarks = new float[o0b][o0h][o0w][o0c];
        outputMap.put(0, landmarks);

        final int[] shape1 = interpreter.getOutputTensor(1).shape();
        final int o1b = shape1[0];
        final int o1h = shape1[1];
        final int o1w = shape1[2];
        final int o1c = shape1[3];
        float[][][][] other = new float[o1b][o1h][o1w][o1c];
        outputMap.put(1, other);

        return outputMap;
    }

    /**
     * Reads landmark as consecutive (x, y, z) triples, drops z, and scales x and y by target size
     * over bitmap size; one or two values left over by length / 3 are skipped. Example: a 192x192
     * bitmap and a size of 480x640 give wRatio 2.5 and hRatio about 3.333, so (96, 96, z) becomes
     * (240, 320).
     */
    private ArrayList<Point> toPoints(float[] landmark, int w, int h, Size size) {
        ArrayList<Point> points = new ArrayList<>();
        // The float cast keeps the ratio from being truncated by integer division.
        float wRatio = (float) size.getWidth() / w;
        float hRatio = (float) size.getHeight() / h;
        for (int i = 0; i < landmark.length / 3; i++) {
            points.add(new Point(landmark[i * 3] * wRatio, landmark[i * 3 + 1] * hRatio));
        }
        Log.d(TAG, "landmarks: wR=" + wRatio + "; hR=" + hRatio + ", points="+points.toString());
        return points;
    }

    public void close() {
        if (mInterpreter != null) {
            mInterpreter.close();
        }
        // Cleared so a later init on this object builds a new interpreter.
        mInterpreter = null;

        if (mGpuDelegate != null) {
            // The delegate is closed after the interpreter built with it.
            mGpuDelegate.close();
        }
        mGpuDelegate = null;
    }


}
