package com.google.android.gms.games;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.a.b;
import com.google.android.gms.games.a.e;

import java.util.Vector;

/**
 * Stand-in for the Play games client. It works in memory: connect reports connected to the
 * callbacks given to its builder, i unlocks an achievement, and a lists the unlocked ones.
 */
public final class c extends com.google.android.gms.common.b
{
    /** Ids of the unlocked achievements, kept beyond any one client as the service keeps them. */
    private static final Vector unlocked = new Vector();

    c(final com.google.android.gms.common.c callbacks) {
        super(callbacks);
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
