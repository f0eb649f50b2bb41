package com.google.android.gms.games.a;

/**
 * Stand-in for the Play games achievements-loaded listener.
 */
public interface e
{
    void a(int statusCode, b buffer);
}
