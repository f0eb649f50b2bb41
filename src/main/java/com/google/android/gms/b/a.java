/*
 * Abstract base class in which each instance creates its own b and passes itself as the outer
 * reference.
 */
package com.google.android.gms.b;

public abstract class a
{
    private final g du = new b(this);
}
