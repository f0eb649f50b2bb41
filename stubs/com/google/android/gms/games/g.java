package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.common.d;

/**
 * Stand-in for the Play games client builder: the client it creates reports to the given
 * connection callbacks.
 */
public final class g
{
    private final com.google.android.gms.common.c callbacks;

    public g(final Context context, final com.google.android.gms.common.c callbacks, final d failedListener) {
        super();
        // Ignores context and failure listener; the real games builder passes both on.
        this.callbacks = callbacks;
    }

    /** An option the stand-in client does not need. */
    public final g aB() {
        return this;
    }

    /** The stand-in client needs no scopes. */
    public final g b(final String... scopes) {
        return this;
    }

    public final c aC() {
        return new c(this.callbacks);
    }
}
