/*
 * Exposes a static flag through gX. yo starts false, and gX only reads it.
 */
package com.google.android.gms.maps.a;

public final class b
{
    private static boolean yo = false;
    
    public static boolean gX() {
        return b.yo;
    }
}
