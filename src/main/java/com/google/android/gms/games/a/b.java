/*
 * Gives a DataHolder-backed buffer its per-position items. get builds a new f from bw and the
 * position on each call and caches nothing.
 */
package com.google.android.gms.games.a;

import com.google.android.gms.common.data.DataHolder;

public final class b extends com.google.android.gms.common.data.a
{
    public b(final DataHolder dataHolder) {
        super(dataHolder);
    }
    
    @Override
	public final Object get(final int position) {
        return new f(this.bw, position);
    }
}
