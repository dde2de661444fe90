package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games' achievements client. It keeps unlocks and step counts in memory;
 * the achievements screen is only an Intent.
 */
public class Achievements
{
	private final Set<String> unlocked = new HashSet<>();
	private final Map<String, Integer> steps = new HashMap<>();

	public synchronized void unlock(GoogleApiClient client, String id)
	{
		unlocked.add(id);
	}

	/**
	 * Steps are an absolute count, and a lower count never takes progress back.
	 */
	public synchronized void setSteps(GoogleApiClient client, String id, int numSteps)
	{
		steps.put(id, Math.max(numSteps, getSteps(id)));
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public synchronized boolean isUnlocked(String id)
	{
		return unlocked.contains(id);
	}

	public synchronized int getSteps(String id)
	{
		Integer count = steps.get(id);
		return count==null ? 0 : count;
	}
}
