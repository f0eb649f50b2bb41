/*
 * Receiving side of the tile-provider binder protocol, paired with the proxy c. v turns an IBinder
 * into an a: an object in the same process is used directly, and any other binder is wrapped in c.
 * onTransact reads call code 1 as three ints, runs the subclass's c, and writes the result back
 * behind a presence flag. It uses the same descriptor and argument order that the proxy writes, so
 * both sides must change together.
 */
package com.google.android.gms.maps.model.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public abstract class b extends Binder implements a
{
    /**
     * A null binder gives a null delegate, so callers must handle that case themselves.
     */
    public static a v(final IBinder binder) {
        a tileProviderDelegate;
        if (binder == null) {
            tileProviderDelegate = null;
        }
        else {
            final IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
            if (localInterface != null && localInterface instanceof a) {
                tileProviderDelegate = (a)localInterface;
            }
            else {
                // With no local object registered under the descriptor, the binder belongs to
                // another process, so each call is marshalled through the c proxy.
                tileProviderDelegate = new c(binder);
            }
        }
        return tileProviderDelegate;
    }
    
    @Override
	public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        switch (code) {
            default: {
                return super.onTransact(code, data, reply, flags);
            }
            // This is the value of IBinder.INTERFACE_TRANSACTION, which a caller uses to ask for
            // the descriptor. The reply holds only that string.
            case 1598968902: {
                reply.writeString("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                return true;
            }
            case 1: {
                data.enforceInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
                // The three ints are read as x, y and zoom, the same order the proxy writes them.
                // Changing the order on one side only would swap the coordinates.
                final Tile tile = this.c(data.readInt(), data.readInt(), data.readInt());
                reply.writeNoException();
                // A leading 1 means a parceled Tile follows and 0 means null. The reader checks
                // this int before it parses anything.
                if (tile != null) {
                    reply.writeInt(1);
                    tile.writeToParcel(reply, 1);
                }
                else {
                    reply.writeInt(0);
                }
                return true;
            }
        }
    }
}
