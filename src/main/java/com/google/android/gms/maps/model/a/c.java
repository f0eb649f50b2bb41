/*
 * Client proxy for a tile provider in another process. c writes the descriptor and x, y, zoom into
 * a parcel and sends call code 1 through the stored binder, waiting for the reply. It then
 * rethrows any exception the server reported and reads back an optional Tile.
 */
package com.google.android.gms.maps.model.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

final class c implements a
{
    private IBinder dw;
    
    c(final IBinder binder) {
        super();
        this.dw = binder;
    }
    
    @Override
	public final IBinder asBinder() {
        return this.dw;
    }
    
    @Override
	public final Tile c(final int x, final int y, final int zoom) throws RemoteException {
        Tile tile = null;
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            data.writeInt(x);
            data.writeInt(y);
            data.writeInt(zoom);
            // Flags of 0 make this a blocking two-way call, so reply is filled in before the next
            // line runs.
            this.dw.transact(1, data, reply, 0);
            reply.readException();
            // A nonzero flag means the server wrote a Tile. Otherwise tile stays null.
            if (reply.readInt() != 0) {
                tile = Tile.zk.m(reply);
            }
        }
        finally {
            // This runs in finally, so both pooled parcels go back to the pool even when transact
            // or readException throws.
            reply.recycle();
            data.recycle();
        }
        return tile;
    }
}
