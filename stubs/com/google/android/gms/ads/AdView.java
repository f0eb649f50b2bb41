package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ads banner view: a plain View that takes the calls and loads and shows no ad.
 */
public final class AdView extends View
{
    private d size;

    public AdView(final Context context) {
        super(context);
    }

    /** Ad unit id. */
    public final void b(final String adUnitId) {
    }

    /** Banner size. */
    public final void a(final d size) {
        this.size = size;
    }

    /** Takes the banner's size, as the real view does, so the rest of the screen stays free. */
    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        if (size == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        final float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
    }

    /** Ad listener. */
    public final void a(final a_2 listener) {
    }

    /** Loads the request: the stand-in loads no ad. */
    public final void a(final b request) {
    }
}
