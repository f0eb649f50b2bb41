/*
 * Leaves the title screen for a game. It frees the game view's bitmaps and stops the current
 * screen's animation. For a new game it stores the player settings as encrypted JSON under a key
 * named by slot. It then starts the game activity, passing the restore flag and the slot as
 * extras, and finishes the title activity.
 */
package com.hk.quaralia.android.games.ludo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.util.AesCipher;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class StartGameRunnable implements Runnable
{
	final LudoTitleActivity activity;
	private final boolean restore;

	/**
	 * Constructor
	 */
	StartGameRunnable(LudoTitleActivity activity, boolean isRestore)
	{
		this.activity = activity;
		this.restore = isRestore;
	}

	@Override
	public final void run()
	{
		activity.gameView.recycleBitmaps();

		if (activity.currentScreen != null) {
			activity.currentScreen.setAnimated(false);
			activity.currentScreen = null;
		}

		// A restored game writes nothing here; for a new game, slot 1 gives the key settings_1.
		// Any exception from JSON, encryption or storage is swallowed and the launch still goes
		// ahead.
		if (restore == false)
		{
			try
			{
				String key = "settings_" + activity.settingsSlot;
				String preserve = Settings2.toJson(AppResources.PlayerSlot).toString();
				String encrypted = AesCipher.encrypt(preserve);

				GameStore.putLookup(activity, key, encrypted);				
			}
			catch (Exception e) {
				// Fail silently
			}
		}		

		Intent gameIntent = new Intent(activity, LudoActivity.class);
		gameIntent.putExtra("is_restore", restore);
		gameIntent.putExtra("game_type", activity.settingsSlot);

		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		// availMem is in bytes, so 1,610,612,736 bytes free gives 1536 MB and is not low, while 80
		// MB free counts as low.
		long availableMB = mi.availMem / 1024 / 1024;		
		boolean lowRAM = availableMB < 100;

		// On low memory the title activity is finished before the game activity is started;
		// otherwise it is finished right after the start and the transition override.
		if (lowRAM) {
			activity.finish();
		}

		activity.startActivity(gameIntent);		
		activity.overridePendingTransition(0, 0);

		if (!lowRAM) {
			activity.finish();
		}
	}
}
