package com.google.android.gms.a;

/**
 * Stand-in for the Play services app-state sign-out listener.
 */
public interface l
{
    void I();
}
