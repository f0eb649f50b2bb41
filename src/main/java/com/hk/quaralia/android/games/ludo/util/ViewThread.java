/*
 * Base thread that keeps one View for its subclasses to work on.
 */
package com.hk.quaralia.android.games.ludo.util;

import android.view.View;

public class ViewThread extends Thread {
	protected View view;

	public ViewThread(View view) {
		this.view = view;
	}

}
