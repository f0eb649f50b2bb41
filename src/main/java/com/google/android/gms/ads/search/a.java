/*
 * Holds fourteen private values, eleven ints and three strings, each returned unchanged by its own
 * getter with no setter or validation. H is copied once from n.H when the class is initialized.
 */
package com.google.android.gms.ads.search;

import com.google.android.gms.internal.n;

public final class a
{
    /**
     * Assigned only in the static initializer, so it keeps whatever n.H held when this class was
     * first initialized.
     */
    public static final String H;
    private int W;
    private int X;
    private int Y;
    private int Z;
    private int aa;
    private int ab;
    private int ac;
    private int ad;
    private String ae;
    private int af;
    private String ag;
    private int ah;
    private int ai;
    private String aj;
    
    public final int getBackgroundColor() {
        return this.X;
    }
    
    public final String getQuery() {
        return this.aj;
    }
    
    public final int k() {
        return this.W;
    }
    
    public final int l() {
        return this.Y;
    }
    
    public final int m() {
        return this.Z;
    }
    
    public final int n() {
        return this.aa;
    }
    
    public final int o() {
        return this.ab;
    }
    
    public final int p() {
        return this.ac;
    }
    
    public final int q() {
        return this.ad;
    }
    
    public final String r() {
        return this.ae;
    }
    
    public final int s() {
        return this.af;
    }
    
    public final String t() {
        return this.ag;
    }
    
    public final int u() {
        return this.ah;
    }
    
    public final int v() {
        return this.ai;
    }
    
    static {
        // Runs once at class initialization, so a later change to n.H does not reach H.
        H = n.H;
    }
}
