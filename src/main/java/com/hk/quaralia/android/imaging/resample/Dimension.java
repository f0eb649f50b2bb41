/*
 * Holds a width and height pair with value equality, both starting at zero.
 */
package com.hk.quaralia.android.imaging.resample;

import java.io.Serializable;

public class Dimension extends AbstractDimension implements Serializable {

	public int width = 0;
	public int height = 0;

	public Dimension() {
		this((byte) 0);
	}

	private Dimension(byte b) {}

	private static native void initIDs();

	public boolean equals(Object obj) {
		if (obj instanceof Dimension) {
			Dimension d = (Dimension)obj;
			return (width == d.width) && (height == d.height);
		}
		return false;
	}

	public int hashCode() {
		int sum = width + height;
		// Cantor pairing of the two sizes: width 2 and height 1 give 3*4/2+2 = 8, so distinct
		// non-negative pairs get distinct codes until the arithmetic overflows.
		return sum * (sum + 1)/2 + width;
	}

	public String toString() {
		return getClass().getName() + "[width=" + width + ",height=" + height + "]";
	}

}
