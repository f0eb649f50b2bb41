/*
 * Lists three run states: ready, running and paused. The enum holds no fields or transition rules.
 */
package com.hk.quaralia.android.games.ludo;

enum RunState
{
	asReady, asRunning, asPause
}
