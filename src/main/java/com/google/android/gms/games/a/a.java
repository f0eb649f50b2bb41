/*
 * Declares two accessors for implementers to supply: a string through aH and an int through
 * getState.
 */
package com.google.android.gms.games.a;

public interface a
{
    String aH();
    
    int getState();
}
