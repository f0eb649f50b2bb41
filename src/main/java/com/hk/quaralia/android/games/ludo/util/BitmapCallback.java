package com.hk.quaralia.android.games.ludo.util;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Receives a bitmap captured from a view, together with that view.
 */
public interface BitmapCallback {
    public abstract void onViewCaptured(Bitmap bitmap, View view);
}
