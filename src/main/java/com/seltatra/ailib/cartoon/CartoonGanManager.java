/*
 * Keeps one process-wide CartoonGan behind a lazily created singleton; the nested holder class is
 * initialized by the class loader on the first getInstance call. init replaces any earlier model,
 * close releases it, and gan forwards work only while the running flag is set.
 */
package com.seltatra.ailib.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;

import com.seltatra.ailib.utils.AIConstants;

import java.util.concurrent.atomic.AtomicBoolean;

public class CartoonGanManager {

    private CartoonGan mCartoonGan;
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    private static class CartoonGanManagerINSTANCE {
        private static CartoonGanManager instance = new CartoonGanManager();
    }

    public static CartoonGanManager getInstance() {
        return CartoonGanManagerINSTANCE.instance;
    }


    public void init(Context context) {
        if (mCartoonGan != null) {
            mCartoonGan.close();
        }
        mCartoonGan = new CartoonGan();
        // The running flag is set even if model loading failed, in which case CartoonGan returns
        // null from gan.
        mCartoonGan.init(context, "uint8.tflite", AIConstants.getDevice());
        mIsRunning.set(true);
    }

    public void close() {
        // Needs a prior init, since the field is null until then.
        mCartoonGan.close();
        this.mIsRunning.set(false);
    }

    public boolean isInited() {
        return mIsRunning.get();
    }

    public Bitmap gan(Bitmap bitmap, Size size) {
        if (isInited()) {
            return mCartoonGan.gan(bitmap, size);
        }
        return null;
    }
}
