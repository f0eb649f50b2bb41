package com.google.android.gms.games.a;

import com.google.android.gms.common.data.DataHolder;

/**
 * Stand-in for a Play games achievement: one row of a DataHolder.
 */
final class f implements a
{
    private final DataHolder holder;
    private final int position;

    f(final DataHolder holder, final int position) {
        super();
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final String aH() {
        return this.holder.getId(this.position);
    }

    @Override
    public final int getState() {
        return this.holder.getState(this.position);
    }
}
