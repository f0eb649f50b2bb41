package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ads banner view: a plain View that takes the calls and loads and shows no ad.
 */
public final class AdView extends View
{
    public AdView(final Context context) {
        super(context);
    }

    /** Ad unit id. */
    public final void b(final String adUnitId) {
    }

    /** Banner size. */
    public final void a(final d size) {
    }

    /** Ad listener. */
    public final void a(final a_2 listener) {
    }

    /** Loads the request: the stand-in loads no ad. */
    public final void a(final b request) {
    }
}
