package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' app-state (cloud save) API: the player's save slots, kept in memory.
 */
public final class AppStateManager
{
	public interface StateResult
	{
		StateLoadedResult getLoadedResult();
	}

	public interface StateLoadedResult
	{
		/**
		 * Null for a slot that was never saved.
		 */
		byte[] getLocalData();
	}

	private static final Map<Integer, byte[]> slots = new HashMap<>();

	private AppStateManager()
	{
	}

	public static synchronized void update(GoogleApiClient client, int stateKey, byte[] data)
	{
		slots.put(stateKey, data.clone());
	}

	public static synchronized PendingResult<StateResult> load(GoogleApiClient client, int stateKey)
	{
		byte[] data = slots.get(stateKey);
		final byte[] copy = data==null ? null : data.clone();
		return new PendingResult<StateResult>(() -> () -> copy);
	}
}
