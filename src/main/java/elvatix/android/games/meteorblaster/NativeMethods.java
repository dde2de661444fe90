/*
 * Declares the native entry points the Java side calls for the game lifecycle, frame update and
 * rendering, touch input, and results from purchases, sign-in, cloud data, alerts and ads, plus
 * two queries that return values from native code.
 */
package elvatix.android.games.meteorblaster;

public class NativeMethods
{
	static
	{
		// Runs once, the first time the class is used, so the library is loaded before any native
		// method is called.
		System.loadLibrary("native_methods");
	}
	
	/**
	 * Every method is static synchronized and so shares the class monitor: a touch call from the
	 * UI thread and an update or render from another thread never run in native code at the same
	 * time.
	 */
	public static native synchronized void init(float width, float height);
	public static native synchronized boolean handleBackButton();
	public static native synchronized void cleanup();
	public static native synchronized void resize(int width, int height);
	public static native synchronized void update(double deltaTime);
	public static native synchronized void render();
	public static native synchronized void pause();
	public static native synchronized void resume();
	public static native synchronized void touchesBegan(int id, float x, float y);
	public static native synchronized void touchesMoved(int id, float x, float y);
	public static native synchronized void touchesEnded(int id, float x, float y);
	public static native synchronized void touchesCancelled(int id, float x, float y);
	public static native synchronized void onAlertPresented(String alertId);
	public static native synchronized void onAlertButtonClicked(String alertId, int buttonIndex);
	public static native synchronized void onPurchaseCompleted(String productId);
	public static native synchronized void onPurchaseFailed(String productId);
	public static native synchronized void onPurchaseRestored(String productId);
	public static native synchronized void onGPGSignInSucceeded();
	public static native synchronized void onGPGSignInFailed();
	public static native synchronized void onGPGSignOut();
	public static native synchronized void onLeaderboardScoreLoaded(String leaderboardId, long value);
	public static native synchronized void onCloudDataLoaded(int stateKey, byte[] data);
	public static native synchronized void onAdLoaded();
	public static native synchronized void onAdFailed();
	public static native synchronized void onInterstitialAdStarted();
	public static native synchronized void onInterstitialAdEnded();
	public static native synchronized void onInterstitialAdFailed();
	public static native synchronized boolean isMultitouchEnabled();
	public static native synchronized String getMalai();
}
