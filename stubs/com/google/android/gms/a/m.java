package com.google.android.gms.a;

/**
 * Stand-in for the Play services app-state listener: a load result, and a conflict to resolve.
 */
public interface m
{
    void a(int statusCode, int stateKey, byte[] data);

    void a(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData);
}
