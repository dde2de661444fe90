package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' BaseGameActivity: an Activity whose GameHelper signs the player in and
 * reports back through onSignInSucceeded and onSignInFailed.
 */
public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener
{
	public static final int CLIENT_GAMES = GameHelper.CLIENT_GAMES;
	public static final int CLIENT_APPSTATE = GameHelper.CLIENT_APPSTATE;

	private final GameHelper gameHelper = new GameHelper(this);

	/**
	 * Every client is served from memory here, so the request changes nothing.
	 */
	protected void setRequestedClients(int requestedClients)
	{
	}

	public GameHelper getGameHelper()
	{
		return gameHelper;
	}

	protected GoogleApiClient getApiClient()
	{
		return gameHelper.getApiClient();
	}

	protected boolean isSignedIn()
	{
		return gameHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn()
	{
		gameHelper.beginUserInitiatedSignIn();
	}

	protected void signOut()
	{
		gameHelper.signOut();
	}
}
