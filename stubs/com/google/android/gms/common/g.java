package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play services availability check: the stand-ins are always there (0).
 */
public final class g
{
    public static int e(final Context context) {
        return 0;
    }
}
