package com.google.android.gms.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the connection part that the Play services clients share: connect reports connected,
 * on the main looper, to the callbacks given to the client's builder.
 */
public abstract class b
{
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final c callbacks;
    private boolean connected = false;

    protected b(final c callbacks) {
        super();
        this.callbacks = callbacks;
    }

    public final boolean isConnected() {
        return this.connected;
    }

    /** connect completes at once, so the client is never left connecting. */
    public final boolean isConnecting() {
        return false;
    }

    /**
     * Unlike Play services, connected turns true at once and the attempt never fails.
     */
    public final void connect() {
        this.connected = true;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                b.this.callbacks.V();
            }
        });
    }

    public final void disconnect() {
        this.connected = false;
    }

    public final void reconnect() {
        this.disconnect();
        this.connect();
    }
}
