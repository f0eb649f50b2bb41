/*
 * Dismiss listener set by the quit dialog's click handler: after the dialog closes, it reads the
 * save checkbox from that dialog and passes its checked state to the game activity's
 * returnToTitle.
 */
package com.hk.quaralia.android.games.ludo;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class SaveCheckDismissListener implements DialogInterface.OnDismissListener
{
	final OpenDialogClickListener parent;

	/**
	 * Constructor
	 */
	SaveCheckDismissListener(OpenDialogClickListener parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		CheckBox saveCheck = (CheckBox) parent.activity.quitDialog.findViewById(R.id.checkbox_save);
		boolean saveGame = saveCheck.isChecked();

		parent.activity.returnToTitle(saveGame);
	}		
}
