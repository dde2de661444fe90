package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Stand-in for Google Play Games' entry point: the leaderboards and achievements clients, kept in
 * memory for the one player of this device.
 */
public final class Games
{
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();

	private Games()
	{
	}

	/**
	 * The stand-in draws no popups, so their placement changes nothing.
	 */
	public static void setGravityForPopups(GoogleApiClient client, int gravity)
	{
	}
}
