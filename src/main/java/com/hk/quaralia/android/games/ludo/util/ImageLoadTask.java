/*
 * Loads or fetches one token bitmap for a single view on its own thread and hands it to the
 * owner's callback. It reads the owner's dialog, cancelled flag, context and pid, and if the
 * dialog is closed or loading was cancelled it does nothing but remove itself from the owner's
 * active tasks.
 */
package com.hk.quaralia.android.games.ludo.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.board.GameBoardView;

final class ImageLoadTask extends Thread {
	final ImageLoaderThread owner;
	private View view;
	
	public ImageLoadTask(ImageLoaderThread owner, View defaultView) {
		super();
		this.owner = owner;
		this.view = defaultView;
	}
	
	public final void run() {
		if (owner.dialog.isShowing() && owner.cancelled == false) {
			Bitmap  bitmap;
			ImageView  imageView;
			View cview;

			cview = view;
			imageView = (ImageView)cview.findViewById(R.id.token_image);
			// An Integer tag is a resource id to load and tint; any other tag is cast to a Bitmap.
			if (imageView.getTag() instanceof Integer) {
				Integer tag;
				tag = (Integer)imageView.getTag();
				if (tag.intValue() >= 0) {
					// The tint is the home color of the player slot for owner.pid, at 0.8 of the
					// density scale.
					bitmap = AppResources.loadBitmap(owner.context, tag.intValue(), 
							GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[owner.pid]], 
							AppResources.DENSITY_SCALE * 0.8f);
				} else {
					// negative tags mark tokens drawn in gray
					tag = tag.intValue() * -1;
					// A tag of -5 becomes resource id 5, tinted gray.
					bitmap = AppResources.loadBitmap(owner.context, tag.intValue(), Color.GRAY, 
							AppResources.DENSITY_SCALE * 0.8f);
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				bitmap = (Bitmap)imageView.getTag();
			}
			owner.callback.onBitmapLoaded(bitmap, view);
		}
		// This runs even when loading was skipped, so the owner always gets a free slot back and
		// its wait loop can go on.
		owner.activeTasks.remove(this);
	}
}
