package com.google.android.gms.b;

/**
 * Stand-in for a Play services interface that b/b implements.
 */
interface g
{
}
