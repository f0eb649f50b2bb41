package com.google.android.gms.internal;

/**
 * Stand-in for a Play services internal class; ads/search/a copies its H.
 */
public final class n
{
    public static String H;
}
