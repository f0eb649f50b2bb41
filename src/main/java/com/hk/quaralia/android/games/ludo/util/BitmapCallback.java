package com.hk.quaralia.android.games.ludo.util;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Receives a bitmap loaded for a view, together with that view.
 */
public interface BitmapCallback {
    public abstract void onBitmapLoaded(Bitmap bitmap, View view);
}
