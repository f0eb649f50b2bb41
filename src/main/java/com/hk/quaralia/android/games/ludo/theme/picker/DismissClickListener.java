/*
 * Click handler that closes the owner's rating dialog without recording a rating or changing any
 * setting.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class DismissClickListener extends Object implements View.OnClickListener {
	
	final ThemePicker owner;
	
	DismissClickListener(ThemePicker owner) {
		this.owner = owner;
	}	

	@Override
	public final void onClick(View v) {
		owner.ratingDialog.dismiss();
	}
	
}
