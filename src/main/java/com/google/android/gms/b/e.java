/*
 * Wraps an IBinder as a c and keeps it in dw. asBinder returns that same binder to callers.
 */
package com.google.android.gms.b;

import android.os.IBinder;

final class e implements c
{
    private IBinder dw;
    
    e(final IBinder binder) {
        super();
        this.dw = binder;
    }
    
    @Override
	public final IBinder asBinder() {
        return this.dw;
    }
}
