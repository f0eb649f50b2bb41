package com.google.android.gms.plus;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the +1 button: a View whose inner view zz carries the intent as its tag, started
 * with request code zB (see a_2).
 */
public final class PlusOneButton extends View
{
    View zz;
    int zB;

    /**
     * Plain View here; the Plus API button is a FrameLayout.
     */
    public PlusOneButton(final Context context) {
        super(context);
    }
}
