package com.google.android.gms.ads;

/**
 * Stand-in for the ad size; K is the banner.
 */
public final class d
{
    public static final d K = new d();
}
