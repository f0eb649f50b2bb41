package com.google.android.gms.common;

/**
 * Stand-in for the Play services connection callbacks: V is called once connected.
 */
public interface c
{
    void V();

    void onDisconnected();
}
