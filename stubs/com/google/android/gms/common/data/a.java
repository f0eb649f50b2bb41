package com.google.android.gms.common.data;

import java.util.Iterator;

/**
 * Stand-in for the Play services data buffer: iterates get(0) to get(count - 1) over the rows of
 * its DataHolder.
 */
public abstract class a implements Iterable
{
    protected final DataHolder bw;

    protected a(final DataHolder dataHolder) {
        super();
        this.bw = dataHolder;
    }

    public abstract Object get(int position);

    @Override
    public final Iterator iterator() {
        return new Iterator() {
            private int position = 0;

            @Override
            public boolean hasNext() {
                return this.position < a.this.bw.getCount();
            }

            @Override
            public Object next() {
                return a.this.get(this.position++);
            }
        };
    }

    /** The rows are plain memory, so there is nothing to release. */
    public void close() {
    }
}
