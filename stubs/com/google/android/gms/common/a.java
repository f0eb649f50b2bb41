package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for the Play services connection result of a failed connection. The stand-in clients
 * always connect, so they make none.
 */
public interface a
{
    boolean U();

    void a(Activity activity, int requestCode) throws IntentSender.SendIntentException;

    int getErrorCode();
}
