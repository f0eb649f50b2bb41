/*
 * Extends f with one accessor, aI, which returns a b buffer.
 */
package com.google.android.gms.games.a;

public interface d extends com.google.android.gms.common.api.f
{
    b aI();
}
