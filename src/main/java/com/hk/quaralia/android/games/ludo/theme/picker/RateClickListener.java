/*
 * Handles the rating button. It opens the app's store page, then marks the game as rated both in
 * memory and in stored lookups. It removes ITEM_22 from the owner's loader order and preview
 * loaders, and closes the rating dialog.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;

final class RateClickListener extends Object implements View.OnClickListener {
	
	final ThemePicker owner;

	RateClickListener(ThemePicker holder) {
		this.owner = holder;
	}	
	
	@Override
	public final void onClick(View v) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		// The market URI names this app's own package, read from the owner's context.
		i.setData(Uri.parse("market://details?id=" + owner.context.getPackageName()));
		// A device with no app for the market URI opens nothing; the rating is still recorded.
		try {
			owner.context.startActivity(i);
		} catch (ActivityNotFoundException e) {
		}
		
		// The rating is recorded whether or not the store page opened.
		Settings2.rated = true;
		
		GameStore.putLookup(owner.context, "is_rated", "Y");
		owner.loaderOrder.remove(GameConstants.ITEM_22);
		owner.previewLoaders.remove(GameConstants.ITEM_22);
		owner.ratingDialog.dismiss();
	}
	
}
