/*
 * Gives the manual activity's WebView a client that keeps a reference to that activity and
 * overrides no WebViewClient behaviour.
 */
package com.hk.quaralia.android.games.ludo;

import android.webkit.WebViewClient;

/**
 * Client of the manual's WebView. Being set at all keeps the links of the help pages inside the
 * WebView instead of handing them to a browser.
 */
final class ManualWebViewClient extends WebViewClient
{
	final ManualActivity activity;

	/**
	 * Constructor
	 */
	ManualWebViewClient(ManualActivity activity)
	{
		this.activity = activity;
	}
}
