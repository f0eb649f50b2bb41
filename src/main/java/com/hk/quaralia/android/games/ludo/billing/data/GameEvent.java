/*
 * Carries a billing response code and its message to the setup, inventory, purchase and consume
 * listeners, which can check isSuccess before using the other results.
 */
package com.hk.quaralia.android.games.ludo.billing.data;

/**
 * The result of a billing request: response 0 is success, any other code a failure.
 */
public final class GameEvent 
{
	int response;
	String message;

	public GameEvent(int response, String message) 
	{
		this.response = response;
		this.message = message;
	}

	public final boolean isSuccess() 
	{
		return response == 0;
	}

	public final int getResponse() 
	{
		return response;
	}

	public final String getMessage() 
	{
		return message;
	}
}
