package com.google.android.gms.a;

import android.content.Context;

import com.google.android.gms.common.d;

/**
 * Stand-in for the Play services app-state client builder: the client it creates reports to the
 * given connection callbacks.
 */
public final class e
{
    private final com.google.android.gms.common.c callbacks;

    public e(final Context context, final com.google.android.gms.common.c callbacks, final d failedListener) {
        super();
        this.callbacks = callbacks;
    }

    /** The stand-in client needs no scopes. */
    public final e a(final String... scopes) {
        return this;
    }

    public final c C() {
        return new c(this.callbacks);
    }
}
