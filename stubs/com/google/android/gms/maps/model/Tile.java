package com.google.android.gms.maps.model;

import android.os.Parcel;

/**
 * Stand-in for a map tile: its width, height and image data, written to a Parcel and read back
 * by zk.
 */
public final class Tile
{
    public static final a zk = new a();
    /**
     * Private here; the Maps API Tile has public final width, height and data.
     */
    private final int width;
    private final int height;
    private final byte[] data;

    Tile(final int width, final int height, final byte[] data) {
        super();
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public final void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeByteArray(this.data);
    }

    /** Reads a tile in the order writeToParcel writes it. */
    public static final class a
    {
        public final Tile m(final Parcel parcel) {
            return new Tile(parcel.readInt(), parcel.readInt(), parcel.createByteArray());
        }
    }
}
