package com.google.android.gms.common.api;

/**
 * Stand-in for a Play services result type; games/a/d extends it.
 */
public interface f
{
}
