package com.google.android.gms.common.data;

/**
 * Stand-in for the Play services data holder: rows kept in memory, each an id and a state (the
 * achievements the games client stand-in lists).
 */
public final class DataHolder
{
    private final String[] ids;
    private final int[] states;

    public DataHolder(final String[] ids, final int[] states) {
        super();
        this.ids = ids;
        this.states = states;
    }

    public final int getCount() {
        return this.ids.length;
    }

    public final String getId(final int row) {
        return this.ids[row];
    }

    public final int getState(final int row) {
        return this.states[row];
    }
}
