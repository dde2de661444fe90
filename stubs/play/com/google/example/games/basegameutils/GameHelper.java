package com.google.example.games.basegameutils;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' GameHelper. A user-initiated sign-in signs the player in at once, unless
 * a test has told it to refuse the next one, as when the player cancels the sign-in screen.
 */
public class GameHelper
{
	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_APPSTATE = 0x04;

	private static boolean refuseNextSignIn;

	private final GameHelperListener listener;
	private final GoogleApiClient apiClient = new GoogleApiClient();
	private boolean signedIn;

	public GameHelper(GameHelperListener listener)
	{
		this.listener = listener;
	}

	public static void refuseNextSignIn()
	{
		refuseNextSignIn = true;
	}

	/**
	 * This stand-in never signs in by itself, so there are no automatic attempts to limit.
	 */
	public void setMaxAutoSignInAttempts(int max)
	{
	}

	public GoogleApiClient getApiClient()
	{
		return apiClient;
	}

	public boolean isSignedIn()
	{
		return signedIn;
	}

	public void beginUserInitiatedSignIn()
	{
		if(refuseNextSignIn)
		{
			refuseNextSignIn = false;
			listener.onSignInFailed();
			return;
		}
		signedIn = true;
		listener.onSignInSucceeded();
	}

	public void signOut()
	{
		signedIn = false;
	}
}
