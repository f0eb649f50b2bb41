/*
 * Dismiss listener that takes no action when a dialog closes; the owner it stores is never read in
 * this code.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.DialogInterface;

final class EmptyDismissListener extends Object implements DialogInterface.OnDismissListener {
	
	final ThemePicker owner;

	EmptyDismissListener(ThemePicker owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {		
	}
	
}
