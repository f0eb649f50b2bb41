package com.google.android.gms.ads;

/**
 * Stand-in for the ad size; K is the banner, 320 x 50 dp.
 */
public final class d
{
    public static final d K = new d(320, 50);

    final int width, height;

    private d(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
