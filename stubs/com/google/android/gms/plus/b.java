package com.google.android.gms.plus;

import android.content.Intent;

/**
 * Stand-in for the +1 button's click listener: it is given the button's intent.
 */
public interface b
{
    void b(Intent intent);
}
