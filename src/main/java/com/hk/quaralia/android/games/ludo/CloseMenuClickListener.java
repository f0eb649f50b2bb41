/*
 * Click handler that reaches the title activity through its title view, so it must be built with a
 * view whose titleActivity is already set.
 */
package com.hk.quaralia.android.games.ludo;

import android.view.View;

/**
 * Closes the restore dialog only.
 */
final class CloseMenuClickListener implements View.OnClickListener
{
	final LudoTitleView parent;

	/**
	 * Constructor
	 */
	CloseMenuClickListener(LudoTitleView parent)
	{
		this.parent = parent;
	}

	@Override
	public final void onClick(View v)
	{
		parent.titleActivity.restoreDialog.dismiss();
	}
}
