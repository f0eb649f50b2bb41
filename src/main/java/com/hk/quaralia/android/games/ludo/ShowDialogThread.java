/*
 * Thread whose run method only shows the game activity's quit dialog.
 */
package com.hk.quaralia.android.games.ludo;

final class ShowDialogThread extends Thread
{
	final LudoActivity activity;
	
	ShowDialogThread(LudoActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.quitDialog.show();
	}
}
