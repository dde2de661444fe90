package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Google Play Games' leaderboard score.
 */
public interface LeaderboardScore
{
	long getRawScore();
}
