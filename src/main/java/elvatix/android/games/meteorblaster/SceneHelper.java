/*
 * Static bridge for scene-level requests, such as opening a link, sharing, showing or hiding ads,
 * toasts, alerts, interstitials and progress dialogs, and disabling ads. Each request is posted as
 * a Message carrying a Mode int and keyed extras to the Handler given to setHandler. No sender
 * checks the handler, so setHandler must run before any request. initialize stores only the
 * context and leaves the handler in place; cleanup nulls both.
 */
package elvatix.android.games.meteorblaster;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class SceneHelper
{
	/**
	 * The same fixed subject and text are attached to every share request.
	 */
	public static final String SHARE_SUBJECT = "Meteor Blaster";
	public static final String SHARE_TEXT = "Check out this cool Android game - Meteor Blaster:\nhttp://play.google.com/store/apps/details?id=elvatix.android.games.meteorblaster";
	public static final double INTERSTITIAL_AD_TIME_INTERVAL = 180.0;

	private static Handler handler;
	private static Context context;
	private static double interstitialAdTimer;

	public static void initialize(Context context)
	{
		SceneHelper.context = context;
	}
	
	public static void openURL(String url)
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_OPEN_URL);
		bundle.putString("Url", url);
		handler.sendMessage(msg);
	}
	
	public static void share()
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_SHARE);
		bundle.putString("ShareSubject", SHARE_SUBJECT);
		bundle.putString("ShareText", SHARE_TEXT);
		handler.sendMessage(msg);
	}
	
	public static void update(double deltaTime)
	{
	}
	
	public static void cleanup()
	{
		SceneHelper.context = null;
		SceneHelper.handler = null;
	}
	
	public static void setHandler(Handler handler)
	{
		SceneHelper.handler = handler;		
	}

	public static void showAd()
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		// showAd and hideAd share one mode; the AdVisible flag picks which way it goes.
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_ADMOB);
		bundle.putBoolean("AdVisible", true);
		handler.sendMessage(msg);
	}

	public static void hideAd()
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_ADMOB);
		bundle.putBoolean("AdVisible", false);
		handler.sendMessage(msg);
	}

	public static void showToast(String message)
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_SHOW_TOAST);
		bundle.putString("ToastMessage", message);
		handler.sendMessage(msg);
	}

	public static void showAlert(String title, String message, String[] buttonTitles)
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_SHOW_ALERT);
		bundle.putString("AlertTitle", title);
		bundle.putString("AlertMessage", message);
		// Example: titles {"OK", "Cancel"} give AlertTotalButtons 2, AlertButton1 "OK" and
		// AlertButton2 "Cancel".
		int numButtons = buttonTitles.length;
		bundle.putInt("AlertTotalButtons", numButtons);
		
		// button keys are numbered from 1
		for (int i = 0; i < numButtons; ++i)
			bundle.putString("AlertButton" + (i + 1), buttonTitles[i]);
			
		handler.sendMessage(msg);
	}
		
	public static boolean areAdsDisabled()
	{
		// Always reports ads as disabled.
		return true;
	}
	
	public static void showInterstitialAd()
	{
		Log.d("SceneHelper", "Calling showInterstitialAd()");
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_SHOW_INTERSTITIAL_AD);
		handler.sendMessage(msg);
	}
	
	public static void showProgressDialog()
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_SHOW_PROGRESS_DIALOG);
		handler.sendMessage(msg);
	}
	
	public static void hideProgressDialog()
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_HIDE_PROGRESS_DIALOG);
		handler.sendMessage(msg);
	}
	
	public static void disableAds()
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_DISABLE_ADS);
		handler.sendMessage(msg);
	}
}
