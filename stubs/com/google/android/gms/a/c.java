package com.google.android.gms.a;

/**
 * Stand-in for the Play services app-state client. It works in memory: connect reports connected
 * to the callbacks given to its builder, and the state saved under key 0 comes back when loaded.
 */
public final class c extends com.google.android.gms.common.b
{
    /** The saved state, kept beyond any one client as the service keeps it; null until saved. */
    private static byte[] state = null;

    c(final com.google.android.gms.common.c callbacks) {
        super(callbacks);
    }

    /** Saves the state under key 0. */
    public final void a(final byte[] data) {
        c.state = data;
    }

    /** Loads key 0: status 0 with the saved state, or 2002 (no state under that key) before any save. */
    public final void a(final m listener) {
        final byte[] data = c.state;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(data == null ? 2002 : 0, 0, data);
            }
        });
    }

    /** Resolves a conflict: the given data becomes the state and is reported as loaded. */
    public final void a(final m listener, final int stateKey, final String resolvedVersion, final byte[] data) {
        c.state = data;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(0, stateKey, data);
            }
        });
    }

    /** Signs out: the client disconnects and the listener is told. */
    public final void a(final l listener) {
        this.disconnect();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.I();
            }
        });
    }
}
