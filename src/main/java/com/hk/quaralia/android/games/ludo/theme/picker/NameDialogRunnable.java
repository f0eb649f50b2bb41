/*
 * A Runnable that reads nameInput and context from the TokenSelector it holds, so it may run only
 * once the selector has set both.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Gives the name field focus and opens the soft keyboard once the name dialog is showing.
 */
final class NameDialogRunnable implements Runnable
{
	final TokenSelector selector;

	NameDialogRunnable(TokenSelector tokenselector)
	{
		selector = tokenselector;
	}

	@Override
	public final void run()
	{
		// Focus comes first so the keyboard attaches to nameInput; SHOW_IMPLICIT marks the request
		// as not made explicitly by the user.
		selector.nameInput.requestFocus();
		((InputMethodManager)selector.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(selector.nameInput, InputMethodManager.SHOW_IMPLICIT);
	}
}
