/*
 * Hosts the game. It builds a full-screen GL view, connects the static helper classes to one
 * shared message handler, and links the native game code to platform services. Helpers and native
 * code post Messages whose Bundle holds a "Mode" int. handleMessage then dispatches each one on
 * the main thread to billing, dialogs, toasts, URLs, sharing, or Google Play Games leaderboards,
 * achievements and cloud saves. Billing calls are gated by iabCallAvailable, which turns true only
 * after setup succeeds and is cleared while a product query runs. Results go back to native code
 * through NativeMethods callbacks, and onDestroy detaches the handler before tearing down every
 * helper that onCreate initialized.
 */
package elvatix.android.games.meteorblaster;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;
import java.util.UUID;

import elvatix.android.games.meteorblaster.util.IabHelper;
import elvatix.android.games.meteorblaster.util.IabResult;
import elvatix.android.games.meteorblaster.util.Inventory;
import elvatix.android.games.meteorblaster.util.Purchase;
import elvatix.android.games.meteorblaster.util.Security;

public class GameActivity extends BaseGameActivity
{
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	public static final String SHARED_PREFERENCES = "general";
	public static final String ADS_DISABLED_KEY = "play";

	/**
	 * Values for the "Mode" int in a message Bundle. handleMessage switches on them, so each must
	 * stay distinct and must match what the senders put in the bundle.
	 */
	public static final int HANDLER_MODE_ADMOB = 0;
	public static final int HANDLER_MODE_OPEN_URL = 1;
	public static final int HANDLER_MODE_SHARE = 2;
	public static final int HANDLER_MODE_SHOW_ALERT = 3;
	public static final int HANDLER_MODE_REQUEST_ITEMS = 4;
	public static final int HANDLER_MODE_PURCHASE_ITEM = 5;
	public static final int HANDLER_MODE_RESTORE_PURCHASES = 6;
	public static final int HANDLER_MODE_SHOW_PROGRESS_DIALOG = 7;
	public static final int HANDLER_MODE_HIDE_PROGRESS_DIALOG = 8;
	public static final int HANDLER_MODE_DISABLE_ADS = 9;
	public static final int HANDLER_MODE_SHOW_TOAST = 10;
	public static final int HANDLER_MODE_GPG_SIGN_IN = 11;
	public static final int HANDLER_MODE_GPG_SIGN_OUT = 12;
	public static final int HANDLER_MODE_GPG_SUBMIT_SCORE = 13;
	public static final int HANDLER_MODE_GPG_SHOW_LEADERBOARD = 14;
	public static final int HANDLER_MODE_GPG_UNLOCK_ACHIEVEMENT = 15;
	public static final int HANDLER_MODE_GPG_INCREMENT_ACHIEVEMENT = 16;
	public static final int HANDLER_MODE_GPG_SHOW_ACHIEVEMENTS = 17;
	public static final int HANDLER_MODE_GPG_LOAD_CLOUD_DATA = 18;
	public static final int HANDLER_MODE_GPG_SAVE_CLOUD_DATA = 19;
	public static final int HANDLER_MODE_GPG_LOAD_SCORE = 20;
	public static final int HANDLER_MODE_LOAD_INTERSTITIAL_AD = 21;
	public static final int HANDLER_MODE_SHOW_INTERSTITIAL_AD = 22;

	/**
	 * Request codes for the Play Games leaderboard and achievement screens. onActivityResult hands
	 * only PURCHASE_REQUEST_CODE to billing, so results with these codes go to the base class.
	 */
	public static final int SHOW_LEADERBOARD_REQUEST_CODE = 1111;
	public static final int SHOW_ACHIEVEMENTS_REQUEST_CODE = 1212;

	/**
	 * Must differ from the other request codes, because onActivityResult routes results carrying
	 * this code to IabHelper.
	 */
	public static final int PURCHASE_REQUEST_CODE = 10121;

	private FrameLayout gameContentFrame;

	private GameActivityHandler handler;
	private GameView view;

	/**
	 * iabCallAvailable is false until billing setup succeeds and again while a product query is
	 * running. hasMadeGameContentView guards the lifecycle calls on view, which is null before
	 * makeGameContentView runs and after onDestroy.
	 */
	private boolean iabCallAvailable, hasMadeGameContentView;
	private IabHelper iabHelper;
	/**
	 * Random token sent with the current purchase and compared with the developer payload of the
	 * returned purchase. It is null when no purchase is pending.
	 */
	private String purchasePayload;

	/**
	 * Non-null only while a dialog is showing, which is how showProgressDialog avoids stacking a
	 * second one.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Clients and the no-title feature are set before super.onCreate, which uses the requested
		// clients. requestWindowFeature must also come before setContentView.
		setRequestedClients(BaseGameActivity.CLIENT_GAMES | BaseGameActivity.CLIENT_APPSTATE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		super.onCreate(savedInstanceState);

		// With zero automatic attempts, sign-in happens only when beginUserInitiatedSignIn is
		// called from a sign-in, leaderboard or achievements message.
		getGameHelper().setMaxAutoSignInAttempts(0);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Wraps whatever default handler was installed before: the stack trace is printed first,
		// then the crash is passed on to that handler.
		final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				ex.printStackTrace();
				// The system's handler reports the crash and ends the process.
				if(systemHandler!=null)
				{
					systemHandler.uncaughtException(thread, ex);
				}
			}
		});

		// Helpers are initialized before the shared handler is attached to them and before the
		// view is built below.
		SceneHelper.initialize(this);
		DataHelper.initialize(this);
		AudioHelper.initialize(this);
		TextureHelper.initialize(this);
		GooglePlayGamesHelper.initialize(this);
		PurchaseHelper.initialize();

		// One handler is shared by all helpers. It forwards to this activity until onDestroy
		// clears its parent.
		handler = new GameActivityHandler();
		handler.setParent(this);
		SceneHelper.setHandler(handler);
		PurchaseHelper.setHandler(handler);
		GooglePlayGamesHelper.setHandler(handler);
		DataHelper.setHandler(handler);
		purchasePayload = null;

		iabCallAvailable = false;
		// Billing cannot be used until the asynchronous setup callback reports success. A failed
		// or thrown setup leaves iabCallAvailable false, so queryItems, purchaseItem and
		// restorePurchases all refuse to run.
		iabHelper = new IabHelper(this, NativeMethods.getMalai());

		try
		{
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{

				@Override
				public void onIabSetupFinished(IabResult result)
				{
					if(!result.isSuccess())
					{
						Log.d("GameActivity", "Problem setting up In-app Billing: "+result);
					}
					else
					{
						Log.d("GameActivity", "In-app Billing setup complete");
						iabCallAvailable = true;
					}
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		hasMadeGameContentView = false;
		makeGameContentView();

		AppRater.appLaunched(this);
	}

	/**
	 * Case-insensitive linear search of a fixed list of two-letter country codes. For example,
	 * "de" matches "DE" and returns true, while null, an empty string or an unlisted code returns
	 * false.
	 */
	public static boolean isCountryInEU(String country)
	{
		String[] EU_Countries = new String[]{"AT", "BE", "BG", "HR", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK"};

		Log.d("GameActivity", "Country Code: "+country);
		for(int i = 0; i<EU_Countries.length; i++)
		{
			if(EU_Countries[i].equalsIgnoreCase(country))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the view hierarchy, hands the view its screen size in density-independent units with
	 * the longer side as width, starts the view, then checks the device's country against the
	 * list.
	 */
	private void makeGameContentView()
	{
		// Set first so the lifecycle callbacks know that view exists from here on.
		hasMadeGameContentView  = true;

		// Create our layout
		gameContentFrame = new FrameLayout(this);

		FrameLayout.LayoutParams gameContentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		gameContentFrame.setLayoutParams(gameContentParams);

		// Create the content view
		view = new GameView(this);
		ViewGroup.LayoutParams gameViewParams = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(gameViewParams);

		gameContentFrame.addView(view);

		setContentView(gameContentFrame);

		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);

		// Converts pixels to dp and rounds up. For example, 1080x1920 px at density 3.0 gives
		// 360x640; because the height is larger the values are swapped to 640x360, so width is
		// always the larger value.
		float newWidth = (float)Math.ceil(display.widthPixels / display.density);
		float newHeight = (float)Math.ceil(display.heightPixels / display.density);
		Log.d("GameActivity", "Screen Size: "+newWidth+" "+newHeight);
		if(newHeight > newWidth)
		{
			float tmp = newHeight;
			newHeight = newWidth;
			newWidth = tmp;
		}
		view.setScreenSize(newWidth, newHeight);
		view.setScreenDensity(display.density);

		view.begin();

		Bundle extras = new Bundle();
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Prefers the mobile network's country. When that is null or empty it falls back to the
		// locale's country, which may itself be empty and then matches no list entry.
		String countryCode = telephonyManager.getNetworkCountryIso();
		if(countryCode==null || countryCode.isEmpty())
		{
			countryCode = getResources().getConfiguration().locale.getCountry();
		}
		boolean isEurope = isCountryInEU(countryCode);

		if(!isEurope)
		{
			Log.d("GameActivity", "Not Europe");
		}
		else
		{
			Log.d("GameActivity", "Europe");
			extras.putString("npa", "1");
		}
	}

	@Override
	public void onBackPressed()
	{
		// Native code gets the back press first. Only when it reports the press as unhandled does
		// the default behaviour, finishing the activity, run.
		if(!NativeMethods.handleBackButton())
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.d("GameActivity", "onPause()");

		// The guard keeps this lifecycle call from touching view when no view was ever built.
		if(hasMadeGameContentView)
		{
			view.onPause();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("GameActivity", "onResume()");

		if(hasMadeGameContentView)
		{
			view.onResume();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		Log.d("GameActivity", "onWindowFocusChanged() "+hasFocus);

		// Immersive sticky mode needs API 19 or later. It is reapplied every time the window
		// regains focus, and any exception is swallowed so a rejected flag cannot crash the
		// activity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			View decorView = getWindow().getDecorView();
			if(hasFocus && decorView!=null)
			{
				try
				{
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				}
				catch(Exception ignored)
				{
				}
			}
		}
	}

	@Override
	public void onDestroy()
	{
		Log.d("GameActivity", "Destroying...");
		// Detaching the handler first turns any message still in the queue into a no-op instead of
		// a call into a destroyed activity.
		handler.setParent(null);

		if(hasMadeGameContentView)
		{
			// The game loop is told to stop before the view's resources are released.
			view.stopGameLoop();
			view.cleanup();
			view = null;
		}

		if(iabHelper!=null)
		{
			// Nulling iabHelper lets the queryItems callback and onActivityResult detect teardown
			// and return early.
			iabHelper.dispose();
			iabHelper = null;
		}

		NativeMethods.cleanup();
		SceneHelper.cleanup();
		TextureHelper.cleanup();
		DataHelper.cleanup();
		AudioHelper.cleanup();
		PurchaseHelper.cleanup();
		GooglePlayGamesHelper.cleanup();

		handler.parent = null;
		handler = null;

		super.onDestroy();
	}

	public void showToast(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts the toast through the handler so it is shown on the handler's thread, the one that
	 * created it in onCreate. The billing callbacks use this path.
	 */
	public void showToastUsingHandler(String message)
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", HANDLER_MODE_SHOW_TOAST);
		bundle.putString("ToastMessage", message);
		handler.sendMessage(msg);
	}

	/**
	 * Does nothing if a dialog is already showing, so repeated requests keep a single dialog that
	 * one hideProgressDialog call removes.
	 */
	public void showProgressDialog(String message)
	{
		if(progressDialog==null)
		{
			progressDialog = ProgressDialog.show(this, "", message);
		}
	}

	public void hideProgressDialog()
	{
		if(progressDialog!=null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Reads the title, message, button labels and AlertTotalButtons from the bundle. The negative
	 * button is always added; a total of 0 shows one button, 1 adds the positive button, and 2 or
	 * more also adds the neutral one. Each click reports the title together with index 0, 1 or 2
	 * to native code.
	 */
	public void showAlert(final Bundle bundle)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String title = bundle.getString("AlertTitle");
		builder.setTitle(title);
		builder.setMessage(bundle.getString("AlertMessage"));
		// Cancelling the dialog closes it without any call to onAlertButtonClicked.
		builder.setCancelable(true);
		builder.setNegativeButton(bundle.getString("AlertButton1"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				NativeMethods.onAlertButtonClicked(title, 0);
			}
		});
		final int totalButtons = bundle.getInt("AlertTotalButtons");
		if(totalButtons>=1)
		{
			builder.setPositiveButton(bundle.getString("AlertButton2"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					NativeMethods.onAlertButtonClicked(title, 1);
				}
			});
		}
		if(totalButtons>=2)
		{
			builder.setNeutralButton(bundle.getString("AlertButton3"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					NativeMethods.onAlertButtonClicked(title, 2);
				}
			});
		}

		AlertDialog alert = builder.create();
		alert.show();

		// Reported right after show(), before any button can be pressed.
		NativeMethods.onAlertPresented(title);
	}

	/**
	 * Disabling ads is reported to native code as an ad failure.
	 */
	public void disableAds()
	{
		NativeMethods.onAdFailed();
	}

	/**
	 * Copies the ids into a list and stores it in PurchaseHelper for later restores, then queries
	 * the store for those products. iabCallAvailable stays false until the callback runs, so a
	 * second request in the meantime is only logged and dropped. The callback records whether the
	 * query succeeded, which restorePurchases later checks.
	 */
	public void queryItems(String[] productIds)
	{
		if(iabCallAvailable)
		{
			iabCallAvailable = false;
			ArrayList<String> ids = new ArrayList<String>();
			for(int i = 0; i<productIds.length; i++)
			{
				ids.add(productIds[i]);
			}

			PurchaseHelper.setProducts(ids);

			iabHelper.queryInventoryAsync(true, ids, new IabHelper.QueryInventoryFinishedListener()
			{
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{
					// iabHelper becomes null in onDestroy. Returning here skips all further work
					// once the activity is gone.
					if(iabHelper==null)
					{
						return;
					}

					if(result.isSuccess())
					{
						Log.d("GameActivity", "Querying Items Successful");
						PurchaseHelper.setWereProductsQueried(true);
					}
					else
					{
						Log.d("GameActivity", "Querying Items Failed "+IabHelper.getResponseDesc(result.getResponse()));
						PurchaseHelper.setWereProductsQueried(false);
					}

					iabCallAvailable = true;
				}
			});
		}
		else
		{
			Log.d("GameActivity", "IAB Call Unavailable. Try again later.");
		}
	}

	/**
	 * Starts the purchase flow with a fresh random payload. The listener credits the product to
	 * native code only when three things hold: the result is a success, Security.verifyPurchase
	 * accepts it using NativeMethods.getMalai(), and the returned developer payload equals the one
	 * sent. On a failed result it shows a toast and calls onPurchaseFailed with the product id, or
	 * with an empty string when no purchase came back.
	 */
	public void purchaseItem(String id)
	{
		if(iabCallAvailable)
		{
			// Kept in a field so the listener can compare it with the purchase's payload. The
			// listener sets it back to null when it finishes.
			purchasePayload = UUID.randomUUID().toString();
			iabHelper.launchPurchaseFlow(this, id, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener()
			{
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
				{
					Log.d("GameActivity", "Purchase Listener Called");
					if(purchase==null)
					{
						Log.d("GameActivity", "Info is null?");
					}
					else
					{
						Log.d("GameActivity", "Info obtained");
					}

					if(result.isSuccess())
					{
						Log.d("GameActivity", "Purchase successful");

						if(Security.verifyPurchase(NativeMethods.getMalai(), purchase.getOriginalJson(), purchase.getSignature()))
						{
							if(purchasePayload.compareTo(purchase.getDeveloperPayload())==0)
							{
								showToastUsingHandler("Purchase Successful!");
								NativeMethods.onPurchaseCompleted(purchase.getSku());
							}
						}
					}
					else
					{
						int responseCode = result.getResponse();
						Log.d("GameActivity", "Purchase failed"+IabHelper.getResponseDesc(responseCode));

						// For an already-owned item, the message points the player to restoring
						// instead of reporting a plain failure.
						if(responseCode==IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
						{
							showToastUsingHandler("Item previously purchased! Try restoring!");
						}
						else
						{
							showToast("Purchase Failed");
						}
						if(purchase!=null)
						{
							NativeMethods.onPurchaseFailed(purchase.getSku());
						}
						else
						{
							Log.d("GameActivity", "Purchase info is null?");

							NativeMethods.onPurchaseFailed("");
						}
					}

					purchasePayload = null;
				}
			}, purchasePayload);
		}
		else
		{
			showToast("IAB Call Unavailable. Try again later.");
		}
	}

	/**
	 * Shows a progress dialog, queries the player's owned purchases, and re-grants each product
	 * from the list saved by queryItems that is owned and passes verification. The toast then
	 * reports success if any product was restored, asks for a retry if the last product query
	 * failed, or says there was nothing to restore.
	 */
	public void restorePurchases()
	{
		if(iabCallAvailable)
		{
			showProgressDialog("Please Wait...");
			iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
			{
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{
					Log.d("GameActivity", "Restore Listener Called");
					if(result.isSuccess())
					{
						ArrayList<String> products = PurchaseHelper.getProducts();
						boolean success = false;
						boolean tryAgainLater = false;
						// Without a successful queryItems call beforehand, the restore is treated
						// as a retry case rather than as nothing to restore.
						if(PurchaseHelper.getWereProductsQueried())
						{
							if(products!=null && products.size()>0)
							{
								for(String productId:products)
								{
									if(inventory.hasPurchase(productId))
									{
										Purchase productPurchase = inventory.getPurchase(productId);
										if(Security.verifyPurchase(NativeMethods.getMalai(), productPurchase.getOriginalJson(), productPurchase.getSignature()))
										{
											success = true;
											NativeMethods.onPurchaseRestored(productId);
										}
									}
								}
							}
						}
						else
						{
							tryAgainLater = true;
						}

						if(success)
						{
							showToastUsingHandler("Restore Successful");
						}
						else if(tryAgainLater)
						{
							showToastUsingHandler("Something went wrong. Try again later.");
						}
						else
						{
							showToastUsingHandler("Nothing to restore");
						}
					}
					else
					{
						Log.d("GameActivity", "Restore Failed - "+IabHelper.getResponseDesc(result.getResponse()));
						showToastUsingHandler("Restore Failed!");
					}

					// Posted as a message like the toasts above. Because they share one handler
					// queue, the dialog is dismissed after the toast message has been handled.
					Message msg = Message.obtain();
					msg.getData().putInt("Mode", HANDLER_MODE_HIDE_PROGRESS_DIALOG);
					handler.sendMessage(msg);
				}
			});
		}
		else
		{
			showToast("IAB Call Unavailable. Try again later.");
		}
	}

	@Override
	public void onSignInFailed()
	{
		Log.d("GameActivity", "Sign In Failed");
		NativeMethods.onGPGSignInFailed();
	}

	/**
	 * Only results with PURCHASE_REQUEST_CODE are offered to IabHelper. When such a result has a
	 * null intent, only flagEndAsync is called and handled stays false. Every unhandled result
	 * goes to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		Log.d("GameActivity", "onActivityResult("+requestCode+","+responseCode+","+intent+")");

		// Once onDestroy has nulled iabHelper, every result is dropped here, including ones the
		// base class would otherwise handle.
		if(iabHelper==null)
		{
			Log.d("GameActivity", "IabHelper is null");
			return;
		}
		boolean handled = false;

		if(requestCode==PURCHASE_REQUEST_CODE)
		{
			if(intent!=null)
			{
				handled = iabHelper.handleActivityResult(requestCode, responseCode, intent);
			}
			else
			{
				iabHelper.flagEndAsync();
			}
		}

		if(!handled)
		{
			super.onActivityResult(requestCode, responseCode, intent);
		}
		else
		{
			Log.d("GameActivity", "onActivityResult handled by IABUtil.");
		}
	}

	public boolean isConnectedToPlayGames()
	{
		return isSignedIn();
	}

	@Override
	public void onSignInSucceeded()
	{
		Log.d("GameActivity", "Signed In");
		// Play Games popups appear centered at the top of the screen.
		Games.setGravityForPopups(getApiClient(), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		NativeMethods.onGPGSignInSucceeded();
	}

	private void loadInterstitialAd()
	{
	}

	// Interstitial ads are not available; report the failure to the native side
	private void showInterstitialAd()
	{
		NativeMethods.onInterstitialAdFailed();
	}

	private void showAd()
	{
	}

	private void hideAd()
	{
	}

	public void setAdViewVisible(boolean visible)
	{
	}

	/**
	 * Static, so it holds no implicit reference to the activity. The parent is set explicitly and
	 * cleared in onDestroy, after which incoming messages are dropped.
	 */
	private static class GameActivityHandler extends Handler
	{
		private GameActivity parent;

		public void setParent(GameActivity parent)
		{
			this.parent = parent;
		}

		@Override
		public void handleMessage(Message msg)
		{
			if(parent!=null)
			{
				parent.handleMessage(msg);
			}
		}
	}

	/**
	 * Runs for every posted message and dispatches on the bundle's Mode; unknown modes are
	 * ignored. Play Games actions need a signed-in player. Showing leaderboards or achievements
	 * starts sign-in instead, while submitting scores, unlocking, setting steps, cloud load and
	 * save, and score loading are simply skipped.
	 */
	public void handleMessage(Message msg)
	{
		Bundle bundle = msg.getData();
		switch(bundle.getInt("Mode"))
		{
			case HANDLER_MODE_ADMOB:
				boolean visible = bundle.getBoolean("AdVisible");
				setAdViewVisible(visible);
			break;
			case HANDLER_MODE_OPEN_URL:
				Uri uri = Uri.parse(bundle.getString("Url"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			break;
			case HANDLER_MODE_SHARE:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, bundle.getString("ShareSubject"));
				shareIntent.putExtra(Intent.EXTRA_TEXT, bundle.getString("ShareText"));
				startActivity(Intent.createChooser(shareIntent, "Share this game"));
			break;
			case HANDLER_MODE_SHOW_ALERT:
				showAlert(bundle);
			break;
			case HANDLER_MODE_REQUEST_ITEMS:
				String[] productIds = bundle.getStringArray("RequestProductsList");
				queryItems(productIds);
			break;
			case HANDLER_MODE_PURCHASE_ITEM:
				String productId = bundle.getString("PurchaseProductId");
				purchaseItem(productId);
			break;
			case HANDLER_MODE_RESTORE_PURCHASES:
				restorePurchases();
			break;
			case HANDLER_MODE_SHOW_PROGRESS_DIALOG:
				showProgressDialog("Please Wait...");
			break;
			case HANDLER_MODE_HIDE_PROGRESS_DIALOG:
				hideProgressDialog();
			break;
			case HANDLER_MODE_DISABLE_ADS:
				disableAds();
			break;
			case HANDLER_MODE_SHOW_TOAST:
				showToast(bundle.getString("ToastMessage"));
			break;
			// Ignored while already signed in, so repeated requests do not restart sign-in.
			case HANDLER_MODE_GPG_SIGN_IN:
			{
				if(!isSignedIn())
				{
					beginUserInitiatedSignIn();
				}
			}
			break;
			case HANDLER_MODE_GPG_SIGN_OUT:
			{
				if(isSignedIn())
				{
					// Native code is told only when a sign-out actually took place.
					signOut();
					NativeMethods.onGPGSignOut();
				}
			}
			break;
			case HANDLER_MODE_GPG_SUBMIT_SCORE:
			{
				if(isSignedIn())
				{
					String leaderboardId = bundle.getString("SubmitScoreLeaderboardId");
					long score = bundle.getLong("SubmitScoreValue");
					Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score);
				}
			}
			break;
			case HANDLER_MODE_GPG_SHOW_LEADERBOARD:
			{
				if(isSignedIn())
				{
					String leaderboardId = bundle.getString("ShowLeaderboardId");
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId), SHOW_LEADERBOARD_REQUEST_CODE);
				}
				else
				{
					beginUserInitiatedSignIn();
				}
			}
			break;
			case HANDLER_MODE_GPG_UNLOCK_ACHIEVEMENT:
			{
				if(isSignedIn())
				{
					String achievementId = bundle.getString("UnlockAchievementId");
					Games.Achievements.unlock(getApiClient(), achievementId);
				}
			}
			break;
			case HANDLER_MODE_GPG_INCREMENT_ACHIEVEMENT:
			{
				if(isSignedIn())
				{
					String achievementId = bundle.getString("IncrementAchievementId");
					int steps = bundle.getInt("IncrementAchievementSteps");
					// setSteps sets an absolute step count, so IncrementAchievementSteps is
					// treated as a total rather than an increment. For example, sending 3 twice
					// leaves the achievement at 3.
					Games.Achievements.setSteps(getApiClient(), achievementId, steps);
				}
			}
			break;
			case HANDLER_MODE_GPG_SHOW_ACHIEVEMENTS:
			{
				if(isSignedIn())
				{
					startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), SHOW_ACHIEVEMENTS_REQUEST_CODE);
				}
				else
				{
					beginUserInitiatedSignIn();
				}
			}
			break;
			case HANDLER_MODE_GPG_LOAD_CLOUD_DATA:
			{
				if(isSignedIn())
				{
					// The callback carries the slot number so the loaded bytes are reported under
					// the key that was requested.
					CloudDataCallback callback = new CloudDataCallback();
					callback.stateKey = bundle.getInt("LoadCloudDataStateKey");
					AppStateManager.load(getApiClient(), callback.stateKey).setResultCallback(callback);
				}
			}
			break;
			case HANDLER_MODE_GPG_SAVE_CLOUD_DATA:
			{
				if(isSignedIn())
				{
					AppStateManager.update(getApiClient(), bundle.getInt("SaveCloudDataStateKey"), bundle.getByteArray("SaveCloudData"));
				}
			}
			break;
			case HANDLER_MODE_GPG_LOAD_SCORE:
			{
				if(isSignedIn())
				{
					String leaderboardId = bundle.getString("LoadScoreLeaderboardId");
					PlayScoreCallback callback = new PlayScoreCallback();
					callback.leaderboardId = leaderboardId;

					// Requests the signed-in player's all-time score on the public leaderboard.
					Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(callback);
				}
			}
			break;
			case HANDLER_MODE_LOAD_INTERSTITIAL_AD:
			{
				loadInterstitialAd();
			}
			break;
			case HANDLER_MODE_SHOW_INTERSTITIAL_AD:
			{
				showInterstitialAd();
			}
			break;
		}
	}

	/**
	 * Reports the loaded raw score, or 0 when the player has no score on that board, together with
	 * the leaderboard id it was requested for.
	 */
	private static class PlayScoreCallback implements ResultCallback<Leaderboards.LoadPlayerScoreResult>
	{
		public String leaderboardId = "";

		@Override
		public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult)
		{
			LeaderboardScore score = loadPlayerScoreResult.getScore();
			long scoreVal = 0;
			if(score!=null)
			{
				scoreVal = score.getRawScore();
			}
			NativeMethods.onLeaderboardScoreLoaded(leaderboardId, scoreVal);
		}
	}

	/**
	 * Passes the bytes loaded for the requested slot to native code.
	 */
	private static class CloudDataCallback implements ResultCallback<AppStateManager.StateResult>
	{
		public int stateKey;

		@Override
		public void onResult(AppStateManager.StateResult stateResult)
		{
			// A slot that was never saved is reported as empty.
			byte[] data = stateResult.getLoadedResult().getLocalData();
			NativeMethods.onCloudDataLoaded(stateKey, data!=null ? data : new byte[0]);
		}
	}
}
