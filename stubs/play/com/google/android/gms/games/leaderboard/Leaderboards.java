package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Games' leaderboards client. It keeps the player's best all-time score
 * per leaderboard in memory; the leaderboard screen is only an Intent.
 */
public class Leaderboards
{
	public interface LoadPlayerScoreResult
	{
		LeaderboardScore getScore();
	}

	private final Map<String, Long> bestScores = new HashMap<>();

	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score)
	{
		Long best = bestScores.get(leaderboardId);
		if(best==null || score>best)
		{
			bestScores.put(leaderboardId, score);
		}
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
	}

	/**
	 * The result's score is null when the player has none on that leaderboard.
	 */
	public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
	{
		final Long best = bestScores.get(leaderboardId);
		final LeaderboardScore score = best==null ? null : () -> best;
		return new PendingResult<LoadPlayerScoreResult>(() -> score);
	}
}
