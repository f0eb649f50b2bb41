package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.a.b;
import com.google.android.gms.games.a.e;

import java.util.Vector;

/**
 * Stand-in for the Play games client. It works in memory: connect reports connected to the
 * callbacks given to its builder, i unlocks an achievement, and a lists the unlocked ones.
 */
public final class c
{
    /** Ids of the unlocked achievements, kept beyond any one client as the service keeps them. */
    private static final Vector unlocked = new Vector();
    private final com.google.android.gms.common.c callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    c(final com.google.android.gms.common.c callbacks) {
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

    public final void connect() {
        this.connected = true;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                c.this.callbacks.V();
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

    /** Signs out. */
    public final void aA() {
        this.disconnect();
    }

    /** Loads the achievements: each unlocked one, with state 0. */
    public final void a(final e listener) {
        final String[] ids = (String[]) c.unlocked.toArray(new String[0]);
        final DataHolder holder = new DataHolder(ids, new int[ids.length]);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(0, new b(holder));
            }
        });
    }

    /** Unlocks the achievement with this id. */
    public final void i(final String id) {
        synchronized (c.unlocked) {
            if (!c.unlocked.contains(id)) {
                c.unlocked.add(id);
            }
        }
    }
}
