/*
 * Click handler that finishes the manual activity on any click of the view it is attached to.
 */
package com.hk.quaralia.android.games.ludo;

import android.view.View;

final class ManualCloseClickListener implements View.OnClickListener
{
	final ManualActivity activity;

	/**
	 * Constructor
	 */
	ManualCloseClickListener(ManualActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}		
}
