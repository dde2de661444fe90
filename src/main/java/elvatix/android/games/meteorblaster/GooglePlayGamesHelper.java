/*
 * Static bridge that turns sign-in, score, leaderboard and achievement requests into Messages
 * posted to a Handler, where the activity carries them out; each message holds a Mode int plus
 * request-specific keys. initialize stores the activity and clears the handler, setHandler must
 * follow before any request is delivered, and cleanup drops both. While no handler is set, every
 * request method returns without doing anything.
 */
package elvatix.android.games.meteorblaster;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class GooglePlayGamesHelper
{
	private static GameActivity activity;
	private static Handler handler;

	public static void initialize(GameActivity activity)
	{
		GooglePlayGamesHelper.activity = activity;
		// Clearing here means setHandler has to be called after initialize, or requests are
		// silently dropped.
		GooglePlayGamesHelper.handler = null;
	}
	
	public static void cleanup()
	{
		activity = null;
		handler = null;
	}
	
	/**
	 * Reads sign-in state from the activity directly, not through the handler, so it needs
	 * initialize to have run and cleanup not yet.
	 */
	public static boolean isSignedIn()
	{
		return activity.isConnectedToPlayGames();
	}

	public static void setHandler(Handler handler)
	{
		GooglePlayGamesHelper.handler = handler;		
	}

	public static void signIn()
	{
		if (handler != null)
		{
			// Message.obtain takes a pooled message, and getData creates its Bundle on demand.
			Message msg = Message.obtain();
			msg.getData().putInt("Mode", GameActivity.HANDLER_MODE_GPG_SIGN_IN);
			handler.sendMessage(msg);
		}
	}

	public static void signOut()
	{
		if (handler != null)
		{
			Message msg = Message.obtain();
			msg.getData().putInt("Mode", GameActivity.HANDLER_MODE_GPG_SIGN_OUT);
			handler.sendMessage(msg);
		}
	}

	public static void submitScore(String leaderboardID, long value)
	{
		if (handler != null)
		{
			Message msg = Message.obtain();
			Bundle bundle = msg.getData();
			bundle.putInt("Mode", GameActivity.HANDLER_MODE_GPG_SUBMIT_SCORE);
			// These key names must match the ones the handler reads for this mode.
			bundle.putString("SubmitScoreLeaderboardId", leaderboardID);
			bundle.putLong("SubmitScoreValue", value);
			handler.sendMessage(msg);
		}
	}

	public static void loadScore(String leaderboardID)
	{
		if (handler != null)
		{
			Message msg = Message.obtain();
			Bundle bundle = msg.getData();
			bundle.putInt("Mode", GameActivity.HANDLER_MODE_GPG_LOAD_SCORE);
			bundle.putString("LoadScoreLeaderboardId", leaderboardID);
			handler.sendMessage(msg);
		}
	}

	public static void showLeaderboard(String leaderboardID)
	{
		if (handler != null)
		{
			Message msg = Message.obtain();
			Bundle bundle = msg.getData();
			bundle.putInt("Mode", GameActivity.HANDLER_MODE_GPG_SHOW_LEADERBOARD);
			bundle.putString("ShowLeaderboardId", leaderboardID);
			handler.sendMessage(msg);
		}
	}

	public static void showAchievements()
	{
		if (handler != null)
		{
			Message msg = Message.obtain();
			msg.getData().putInt("Mode", GameActivity.HANDLER_MODE_GPG_SHOW_ACHIEVEMENTS);
			handler.sendMessage(msg);
		}
	}

	public static void unlockAchievement(String achievementID)
	{
		if (handler != null)
		{
			Message msg = Message.obtain();
			Bundle bundle = msg.getData();
			bundle.putInt("Mode", GameActivity.HANDLER_MODE_GPG_UNLOCK_ACHIEVEMENT);
			bundle.putString("UnlockAchievementId", achievementID);
			handler.sendMessage(msg);
		}
	}

	public static void incrementAchievement(String achievementID, int numSteps)
	{
		if (handler != null)
		{
			Message msg = Message.obtain();
			Bundle bundle = msg.getData();
			bundle.putInt("Mode", GameActivity.HANDLER_MODE_GPG_INCREMENT_ACHIEVEMENT);
			bundle.putString("IncrementAchievementId", achievementID);
			// The step count travels as an int beside the achievement id.
			bundle.putInt("IncrementAchievementSteps", numSteps);
			handler.sendMessage(msg);
		}
	}
}
