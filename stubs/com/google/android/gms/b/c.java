package com.google.android.gms.b;

import android.os.IInterface;

/**
 * Stand-in for a Play services binder interface that b/e implements.
 */
interface c extends IInterface
{
}
