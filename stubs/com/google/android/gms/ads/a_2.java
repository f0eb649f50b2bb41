package com.google.android.gms.ads;

/**
 * Stand-in for the ad listener: its events come from ads, and the stand-in AdView shows none.
 */
public abstract class a_2
{
}
