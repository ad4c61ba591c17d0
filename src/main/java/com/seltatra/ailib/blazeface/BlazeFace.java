/*
 * Finds at most one face per call: the 128x128 bitmap is turned into floats in [-1, 1], a
 * TensorFlow Lite model scores 896 anchors and gives a box and six keypoints for each, and the
 * anchor with the highest sigmoid score is kept and scaled to the caller's size. init must run
 * before detector, which returns null otherwise. close releases the interpreter and any GPU
 * delegate; a later init can then build a new one. The anchor table must follow the model's output
 * order, because the winning index picks both the regressor row and the anchor centre.
 */
package com.seltatra.ailib.blazeface;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;

import com.seltatra.ailib.utils.AIDevice;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * Runs the BlazeFace short-range face detector on a 128x128 picture and returns the best face,
 * mapped to a coordinate space given by the caller.
 */
public class BlazeFace {

    private static final String TAG = "ai_" + BlazeFace.class.getSimpleName();

    private static final int INPUT_SIZE = 128;
    /**
     * 896 = 16 * 16 * 2 + 8 * 8 * 6 = 512 + 384, the anchor count that createAnchors produces.
     */
    private static final int NUM_BOXES = 896;
    /**
     * 16 = 4 box values (centre x, centre y, width, height) plus 6 keypoints times 2.
     */
    private static final int NUM_COORDS = 16;
    private static final int NUM_KEYPOINTS = 6;
    /**
     * Compared after the sigmoid, so a raw logit must be above ln 3, about 1.10, to count.
     */
    private static final float SCORE_THRESHOLD = 0.75f;
    /** Anchor centres in input pixels: 16x16 cells with 2 anchors each, then 8x8 cells with 6. */
    private static final float[][] ANCHORS = createAnchors();

    private Interpreter mInterpreter = null;
    private GpuDelegate mGpuDelegate = null;
    /**
     * Stays true after close, so detector also checks mInterpreter to tell whether an interpreter
     * is there.
     */
    private boolean mIsInited = false;

    /** Builds the interpreter only once; later calls return at once until close(). */
    public void init(Context context, String modelName, int device) {
        if (mInterpreter != null) {
            return;
        }
        final Interpreter.Options options = new Interpreter.Options();

        // The device is one int, so GPU and NNAPI never both apply; CPU matches neither and keeps
        // the default options.
        if (AIDevice.isGPU(device)) {
            mGpuDelegate = new GpuDelegate();
            options.addDelegate(mGpuDelegate);
        }
        if (AIDevice.isNNAPI(device)) {
            options.setUseNNAPI(true);
        }
        try {
            this.mInterpreter = new Interpreter(loadModelFile(modelName, context), options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set even when the model failed to load; detector then returns null only because
        // mInterpreter is still null.
        mIsInited = true;
    }

    /**
     * Returns null if init has not been called, after close(), or when no anchor scores above
     * SCORE_THRESHOLD. The bitmap must be 128x128.
     */
    public Face detector(Bitmap bitmap, Size size) {
        if (!mIsInited || mInterpreter == null) {
            return null;
        }
        // NHWC layout: batch 1, row, column, channel.
        float[][][][] input = new float[1][INPUT_SIZE][INPUT_SIZE][3];
        initInputArray(bitmap, input);
        float[][][] regressors = new float[1][NUM_BOXES][NUM_COORDS];
        float[][][] classificators = new float[1][NUM_BOXES][1];
        // Keys 0 and 1 are the model's output indices, so regressors must be output 0 and
        // classificators output 1.
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, regressors);
        outputMap.put(1, classificators);
        mInterpreter.runForMultipleInputsOutputs(new Object[]{input}, outputMap);

        int best = -1;
        // Starting at the threshold makes the strict comparison both the filter and the maximum;
        // on a tie the lower anchor index wins.
        float bestScore = SCORE_THRESHOLD;
        for (int i = 0; i < NUM_BOXES; i++) {
            // Sigmoid of the raw logit, e.g. a logit of 2 gives 1 / (1 + e^-2), about 0.88.
            float score = (float) (1 / (1 + Math.exp(-classificators[0][i][0])));
            if (score > bestScore) {
                best = i;
                bestScore = score;
            }
        }
        if (best < 0) {
            return null;
        }
        Log.d(TAG, "face: anchor=" + best + "; score=" + bestScore);
        // The same index selects the regressor row and its anchor, which is why ANCHORS must use
        // the model's anchor order.
        return toFace(regressors[0][best], ANCHORS[best], size);
    }

    /**
     * The regressors are offsets in input pixels from the anchor's centre: box centre, width and
     * height, then x, y of each keypoint. The ratios scale from the 128x128 input to size.
     */
    private Face toFace(float[] raw, float[] anchor, Size size) {
        // For a size of 256x512 the ratios are 2 and 4.
        float wRatio = (float) size.getWidth() / INPUT_SIZE;
        float hRatio = (float) size.getHeight() / INPUT_SIZE;
        float cx = anchor[0] + raw[0];
        float cy = anchor[1] + raw[1];
        // Example: anchor (68, 36), raw 0, 0, 24, 24 and ratios 2 and 4 give x from 56 * 2 = 112
        // to 80 * 2 = 160, and y from 24 * 4 = 96 to 48 * 4 = 192.
        RectF rect = new RectF((cx - raw[2] / 2) * wRatio, (cy - raw[3] / 2) * hRatio,
                (cx + raw[2] / 2) * wRatio, (cy + raw[3] / 2) * hRatio);
        PointF[] keypoints = new PointF[NUM_KEYPOINTS];
        for (int k = 0; k < NUM_KEYPOINTS; k++) {
            // Keypoint k reads raw[4 + 2k] and raw[5 + 2k] and is offset from the anchor, not from
            // the box centre; k = 2 reads raw[8] and raw[9].
            keypoints[k] = new PointF((anchor[0] + raw[4 + 2 * k]) * wRatio, (anchor[1] + raw[5 + 2 * k]) * hRatio);
        }
        return new Face(rect, keypoints);
    }

    private static float[][] createAnchors() {
        float[][] anchors = new float[NUM_BOXES][];
        int n = 0;
        // Each pair is {grid size, anchors per cell}; the grids must add up to exactly NUM_BOXES,
        // or the loop overruns the array or leaves null rows.
        int[][] layers = {{16, 2}, {8, 6}};
        for (int[] layer : layers) {
            for (int y = 0; y < layer[0]; y++) {
                for (int x = 0; x < layer[0]; x++) {
                    for (int a = 0; a < layer[1]; a++) {
                        // Cells go row by row, and all anchors of a cell share one centre. The
                        // first 16x16 cell gives (4, 4) twice; the 8x8 grid starts at index 512,
                        // with (8, 8) six times.
                        anchors[n++] = new float[]{(x + 0.5f) * INPUT_SIZE / layer[0], (y + 0.5f) * INPUT_SIZE / layer[0]};
                    }
                }
            }
        }
        return anchors;
    }

    private MappedByteBuffer loadModelFile(String modelFileName, Context context) throws IOException {
        if (context == null) {
            return null;
        }
        // openFd works only for assets stored uncompressed; the descriptor points into the package
        // file, hence the start offset and length below.
        try (AssetFileDescriptor fileDescriptor = context.getAssets().openFd(modelFileName);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // The mapping stays valid after try-with-resources closes the stream and channel,
            // since a mapped buffer does not depend on its channel.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    /** Channels go in as red, green, blue, scaled to [-1, 1]. */
    private void initInputArray(Bitmap bitmap, float[][][][] dst) {
        for (int i = 0; i < INPUT_SIZE; i++) {
            for (int j = 0; j < INPUT_SIZE; j++) {
                // getPixel takes x then y, so i is the row. A bitmap smaller than 128 in either
                // side makes getPixel throw; for a larger one only the top-left 128x128 is read.
                int color = bitmap.getPixel(j, i);
                // 0 maps to -1, 255 to 1 and 127.5 to 0.
                dst[0][i][j][0] = (Color.red(color) - 127.5f) / 127.5f;
                dst[0][i][j][1] = (Color.green(color) - 127.5f) / 127.5f;
                dst[0][i][j][2] = (Color.blue(color) - 127.5f) / 127.5f;
            }
        }
    }

    /** Closes the interpreter before the delegate it may use. */
    public void close() {
        if (mInterpreter != null) {
            mInterpreter.close();
        }
        // Nulled so that a later init passes its guard and builds a new interpreter.
        mInterpreter = null;

        if (mGpuDelegate != null) {
            mGpuDelegate.close();
        }
        mGpuDelegate = null;
    }
}
