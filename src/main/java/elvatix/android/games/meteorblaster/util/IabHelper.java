/*
 * Shared fields tie the calls together. The service field is set when the bind completes and
 * cleared on disconnect or dispose. asyncOperation lets only one query or purchase run at a time,
 * and purchaseRequestCode with purchaseListener carry an open purchase from launchPurchaseFlow to
 * handleActivityResult. Setup has to report success before a query or purchase starts, because
 * both read the service field. Failures reach the listeners as IabResult values, with the
 * service's own code or a negative helper code that getResponseDesc turns into text.
 */
package elvatix.android.games.meteorblaster.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's In-app Billing v3 service. Setup binds the service; inventory queries run
 * on a worker thread and report on the main thread; a purchase opens Play's purchase screen, whose
 * result the activity hands back through handleActivityResult. One query or purchase runs at a
 * time, and a second one is reported as failed while the first is open. Signatures are left to
 * the caller, which checks them with Security.verifyPurchase.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1004;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1005;
	public static final int IABHELPER_BUSY = -1006;

	/**
	 * RESPONSE_DESCS is indexed by the service's response code, 0 through 8. IABHELPER_DESCS is
	 * indexed by -1000 minus a helper code, and getResponseDesc never reads its entry 0.
	 */
	private static final String[] RESPONSE_DESCS = {"OK", "User Canceled", "Service Unavailable", "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};
	private static final String[] IABHELPER_DESCS = {"", "Remote exception", "Bad response received", "Send intent failed", "User cancelled", "Unknown purchase response", "Another billing operation is in progress"};

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context context;
	/**
	 * Built on the main looper, so a Runnable posted from the worker thread in queryInventoryAsync
	 * runs on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	/**
	 * Checked by the bind callback and by the query's main-thread post, so neither reaches its
	 * listener once dispose has run.
	 */
	private boolean disposed;
	/**
	 * Names the query or purchase in progress, or is null when none is; flagStartAsync sets it and
	 * flagEndAsync clears it.
	 */
	private String asyncOperation;

	private int purchaseRequestCode;
	/**
	 * Non-null only from a successful launch until handleActivityResult takes it or dispose or a
	 * launch failure clears it.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The key is not used here: the caller verifies each purchase against it itself.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The binding is made and later released on this application context, so unbinding works
		// whichever activity created the helper.
		context = ctx.getApplicationContext();
	}

	/**
	 * Binds Play's billing service and asks it whether in-app billing is supported. Without a
	 * service that answers the bind Intent, the listener gets BILLING_UNAVAILABLE at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the Intent to the Play Store package means only that app's service can
		// answer the bind.
		serviceIntent.setPackage("com.android.vending");
		// With no matching service, the listener is called right away on the caller's thread and
		// nothing is bound.
		if(context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}

		serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// If dispose ran before the bind completed, the binder is ignored and the setup
				// listener is never called.
				if(disposed)
				{
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try
				{
					// Any non-zero answer is passed on unchanged as the result's code. For
					// example, 3 gives a failed result whose text ends "3:Billing Unavailable".
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response==BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support.");
				}
				catch(RemoteException ex)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// After a disconnect, later purchases find no service. A query already running
				// keeps the reference it captured.
				service = null;
			}
		};
		// The bind answers later through onServiceConnected, which is where the setup listener
		// gets its result.
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void dispose()
	{
		disposed = true;
		// Only a helper that got past the availability check has a connection to unbind. Nulling
		// it means a second dispose does not unbind again.
		if(serviceConnection!=null)
		{
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
		service = null;
		// With the listener gone, a purchase result that arrives after dispose makes
		// handleActivityResult return false.
		purchaseListener = null;
	}

	/**
	 * Releases the one-operation lock, as when a purchase screen returns without a result.
	 */
	public void flagEndAsync()
	{
		asyncOperation = null;
	}

	private boolean flagStartAsync(String operation)
	{
		// A second request is refused, not queued. The lock keeps the first operation's name, and
		// the caller gets an IABHELPER_BUSY result.
		if(asyncOperation!=null)
		{
			Log.d("IabHelper", "Can't start "+operation+" while "+asyncOperation+" is in progress");
			return false;
		}
		asyncOperation = operation;
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Asks the service for the owned purchases and, with querySkuDetails, for the details of
	 * moreSkus, off the main thread. The listener runs on the main thread, unless dispose came first.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		if(!flagStartAsync("refresh inventory"))
		{
			// The lock belongs to the running operation, so a refused query reports busy with a
			// null inventory and leaves the lock alone.
			listener.onQueryInventoryFinished(new IabResult(IABHELPER_BUSY, "Can't refresh inventory."), null);
			return;
		}
		// The service is captured at call time, so a disconnect during the query does not change
		// the reference the worker uses.
		final IInAppBillingService billing = service;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Inventory inventory = new Inventory();
				// The blocking service calls run here, off the main thread. Only the finished
				// result and inventory are handed to the main thread.
				final IabResult result = queryInventory(billing, querySkuDetails, moreSkus, inventory);
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The lock is released before the disposed check, so it is freed even when
						// the listener is skipped.
						flagEndAsync();
						if(!disposed)
						{
							listener.onQueryInventoryFinished(result, inventory);
						}
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(IInAppBillingService billing, boolean querySkuDetails, List<String> moreSkus, Inventory inventory)
	{
		try
		{
			// Only the one bundle this call returns is read; the null final argument requests the
			// first set of owned purchases.
			Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if(response!=BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// Purchase data and signatures pair by index, so missing or unequal lists are rejected
			// before any purchase is built.
			if(purchaseData==null || signatures==null || purchaseData.size()!=signatures.size())
			{
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response querying owned items.");
			}
			for(int i = 0; i<purchaseData.size(); i++)
			{
				// A purchase whose JSON can't be parsed, or has no productId, throws here and
				// lands in the catch as IABHELPER_BAD_RESPONSE. The Inventory is keyed by product
				// id, so a repeated id keeps the later purchase.
				inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
			}

			// Details are requested only when asked for and there are product ids. The reply is
			// only checked for a details list; nothing from it goes into the inventory.
			if(querySkuDetails && moreSkus!=null && !moreSkus.isEmpty())
			{
				Bundle query = new Bundle();
				query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(moreSkus));
				Bundle details = billing.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
				response = details.getInt(RESPONSE_CODE);
				if(response!=BILLING_RESPONSE_RESULT_OK)
				{
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				}
				if(details.getStringArrayList(DETAILS_LIST)==null)
				{
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response querying item details.");
				}
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		}
		catch(Exception ex)
		{
			Log.d("IabHelper", "Inventory query failed: "+ex);
			// Only a RemoteException maps to IABHELPER_REMOTE_EXCEPTION. Any other exception, such
			// as a JSON error, maps to IABHELPER_BAD_RESPONSE.
			return new IabResult(ex instanceof RemoteException ? IABHELPER_REMOTE_EXCEPTION : IABHELPER_BAD_RESPONSE, "Error refreshing inventory.");
		}
	}

	/**
	 * Opens Play's purchase screen for sku. Its result must come back through handleActivityResult
	 * with the same request code; extraData returns as the purchase's developer payload.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		if(!flagStartAsync("launchPurchaseFlow"))
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BUSY, "Can't start a purchase."), null);
			return;
		}
		try
		{
			// extraData goes to the service as the developer payload, which comes back later in
			// the purchase JSON.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if(response!=BILLING_RESPONSE_RESULT_OK)
			{
				// No purchase screen opened, so the lock is released here rather than in
				// handleActivityResult.
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// Stored before the screen starts, so handleActivityResult can match the request code
			// once the screen returns.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			// The three zeros are the flag mask, the flag values and extra flags, so no Intent
			// flags change.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch(Exception ex)
		{
			flagEndAsync();
			// Clearing the listener means a result carrying this request code is no longer taken
			// as this purchase's.
			purchaseListener = null;
			boolean remote = ex instanceof RemoteException;
			listener.onIabPurchaseFinished(new IabResult(remote ? IABHELPER_REMOTE_EXCEPTION : IABHELPER_SEND_INTENT_FAILED, "Failed to start the purchase."), null);
		}
	}

	/**
	 * Returns false when requestCode is not the open purchase's; otherwise reports the purchase
	 * screen's result to the purchase listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both the request code and a waiting listener must match. A repeated result for a
		// finished purchase finds no listener and returns false.
		if(requestCode!=purchaseRequestCode || purchaseListener==null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Listener and lock are cleared before the listener runs, so the listener can start
		// another query or purchase.
		purchaseListener = null;
		flagEndAsync();

		// A reply without a RESPONSE_CODE extra counts as OK.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if(resultCode==Activity.RESULT_OK && response==BILLING_RESPONSE_RESULT_OK)
		{
			try
			{
				// The signature is stored, not checked. A parse failure gives
				// IABHELPER_BAD_RESPONSE with no purchase.
				Purchase purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
			catch(Exception ex)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		else if(resultCode==Activity.RESULT_OK)
		{
			// The screen closed normally but the service refused. For example, response 7 gives
			// "Problem purchasing item. (response: 7:Item Already Owned)".
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		}
		else if(resultCode==Activity.RESULT_CANCELED)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		else
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * For example 7 gives "7:Item Already Owned" and -1004 gives "-1004:User cancelled".
	 */
	public static String getResponseDesc(int code)
	{
		if(code>=0 && code<RESPONSE_DESCS.length)
		{
			return code+":"+RESPONSE_DESCS[code];
		}
		// Helper codes count down from -1001, so -1006 gives index 6, "Another billing operation
		// is in progress". Both -1000 and 9 fall outside both tables and give "Unknown".
		int helperIndex = -1000-code;
		if(helperIndex>0 && helperIndex<IABHELPER_DESCS.length)
		{
			return code+":"+IABHELPER_DESCS[helperIndex];
		}
		return code+":Unknown";
	}
}
