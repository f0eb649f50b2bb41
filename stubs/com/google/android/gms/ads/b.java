package com.google.android.gms.ads;

/**
 * Stand-in for an ad request, as the request builder c makes it.
 */
public final class b
{
}
