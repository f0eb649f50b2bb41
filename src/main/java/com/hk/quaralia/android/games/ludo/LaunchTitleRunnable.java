/*
 * Runnable that moves from the splash activity to the title activity: it starts the title screen,
 * finishes the splash, and requests a fade transition between the two.
 */
package com.hk.quaralia.android.games.ludo;

import android.content.Intent;

final class LaunchTitleRunnable implements Runnable
{
	final SplashActivity activity;

	/**
	 * Constructor
	 */
	LaunchTitleRunnable(SplashActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{		
		Intent titleIntent = new Intent(activity, LudoTitleActivity.class);
		activity.startActivity(titleIntent);

		activity.finish();
		activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
	}
}
