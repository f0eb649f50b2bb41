package com.google.android.gms.ads;

/**
 * Stand-in for the ad request builder.
 */
public final class c
{
    /** Test device: the stand-in serves no ads to any device. */
    public final c a(final String testDevice) {
        return this;
    }

    public final b i() {
        return new b();
    }
}
