/*
 * Records each call to the engine's native methods in order, with its arguments, and logs it
 * instead of running an engine; the answering methods return values a test sets (after reset:
 * multitouch on, Back not handled, no key). getCalls hands out copies, and reset() clears the
 * record.
 */
package elvatix.android.games.meteorblaster.device;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elvatix.android.games.meteorblaster.NativeMethods;

/**
 * Stand-in for the native game engine (libnative_methods), as a Robolectric shadow of
 * NativeMethods. It plays no game: it keeps an ordered record of the calls it gets, logs each one,
 * and answers plain values. Multitouch is on and Back is not handled unless set otherwise, and it
 * holds no billing key unless a test gives it one that the test made.
 */
@Implements(NativeMethods.class)
public class ShadowNativeMethods
{
	private static final List<List<Object>> calls = new ArrayList<>();
	private static boolean multitouchEnabled = true;
	private static boolean backHandled = false;
	private static String publicKey = null;

	public static synchronized void reset()
	{
		calls.clear();
		multitouchEnabled = true;
		backHandled = false;
		publicKey = null;
	}

	public static synchronized void setMultitouchEnabled(boolean enabled)
	{
		multitouchEnabled = enabled;
	}

	public static synchronized void setBackHandled(boolean handled)
	{
		backHandled = handled;
	}

	public static synchronized void setPublicKey(String base64PublicKey)
	{
		publicKey = base64PublicKey;
	}

	/**
	 * Each call as its name followed by its arguments, oldest first.
	 */
	public static synchronized List<List<Object>> getCalls()
	{
		return new ArrayList<>(calls);
	}

	/**
	 * The arguments of each call of that name, oldest first.
	 */
	public static synchronized List<List<Object>> getCalls(String name)
	{
		List<List<Object>> found = new ArrayList<>();
		for(List<Object> call : calls)
		{
			if(call.get(0).equals(name))
			{
				found.add(call.subList(1, call.size()));
			}
		}
		return found;
	}

	private static synchronized void record(Object... call)
	{
		calls.add(Arrays.asList(call));
		Log.d("NativeMethods", Arrays.deepToString(call));
	}

	@Implementation
	protected static void init(float width, float height)
	{
		record("init", width, height);
	}

	@Implementation
	protected static boolean handleBackButton()
	{
		record("handleBackButton");
		return backHandled;
	}

	@Implementation
	protected static void cleanup()
	{
		record("cleanup");
	}

	@Implementation
	protected static void resize(int width, int height)
	{
		record("resize", width, height);
	}

	@Implementation
	protected static void update(double deltaTime)
	{
		record("update", deltaTime);
	}

	@Implementation
	protected static void render()
	{
		record("render");
	}

	@Implementation
	protected static void pause()
	{
		record("pause");
	}

	@Implementation
	protected static void resume()
	{
		record("resume");
	}

	@Implementation
	protected static void touchesBegan(int id, float x, float y)
	{
		record("touchesBegan", id, x, y);
	}

	@Implementation
	protected static void touchesMoved(int id, float x, float y)
	{
		record("touchesMoved", id, x, y);
	}

	@Implementation
	protected static void touchesEnded(int id, float x, float y)
	{
		record("touchesEnded", id, x, y);
	}

	@Implementation
	protected static void touchesCancelled(int id, float x, float y)
	{
		record("touchesCancelled", id, x, y);
	}

	@Implementation
	protected static void onAlertPresented(String alertId)
	{
		record("onAlertPresented", alertId);
	}

	@Implementation
	protected static void onAlertButtonClicked(String alertId, int buttonIndex)
	{
		record("onAlertButtonClicked", alertId, buttonIndex);
	}

	@Implementation
	protected static void onPurchaseCompleted(String productId)
	{
		record("onPurchaseCompleted", productId);
	}

	@Implementation
	protected static void onPurchaseFailed(String productId)
	{
		record("onPurchaseFailed", productId);
	}

	@Implementation
	protected static void onPurchaseRestored(String productId)
	{
		record("onPurchaseRestored", productId);
	}

	@Implementation
	protected static void onGPGSignInSucceeded()
	{
		record("onGPGSignInSucceeded");
	}

	@Implementation
	protected static void onGPGSignInFailed()
	{
		record("onGPGSignInFailed");
	}

	@Implementation
	protected static void onGPGSignOut()
	{
		record("onGPGSignOut");
	}

	@Implementation
	protected static void onLeaderboardScoreLoaded(String leaderboardId, long value)
	{
		record("onLeaderboardScoreLoaded", leaderboardId, value);
	}

	@Implementation
	protected static void onCloudDataLoaded(int stateKey, byte[] data)
	{
		record("onCloudDataLoaded", stateKey, data.clone());
	}

	@Implementation
	protected static void onAdLoaded()
	{
		record("onAdLoaded");
	}

	@Implementation
	protected static void onAdFailed()
	{
		record("onAdFailed");
	}

	@Implementation
	protected static void onInterstitialAdStarted()
	{
		record("onInterstitialAdStarted");
	}

	@Implementation
	protected static void onInterstitialAdEnded()
	{
		record("onInterstitialAdEnded");
	}

	@Implementation
	protected static void onInterstitialAdFailed()
	{
		record("onInterstitialAdFailed");
	}

	@Implementation
	protected static boolean isMultitouchEnabled()
	{
		record("isMultitouchEnabled");
		return multitouchEnabled;
	}

	@Implementation
	protected static String getMalai()
	{
		record("getMalai");
		return publicKey;
	}
}
