/*
 * Binder interface for a tile source. c takes x, y and zoom, returns a Tile, and may throw
 * RemoteException when the call crosses processes.
 */
package com.google.android.gms.maps.model.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.Tile;

public interface a extends IInterface
{
    Tile c(int x, int y, int zoom) throws RemoteException;
}
