/*
 * An abstract class with no members, usable only as a base type.
 */
package com.hk.quaralia.android.imaging.resample;

public abstract class AbstractDimension {
}
