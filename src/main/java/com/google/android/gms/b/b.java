/*
 * Implements g and keeps a fixed reference, dv, to the a instance that built it.
 */
package com.google.android.gms.b;

final class b implements g
{
    final a dv;
    
    b(final a outer) {
        super();
        this.dv = outer;
    }
}
