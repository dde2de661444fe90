package elvatix.android.games.meteorblaster.device;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play's billing service. It supports in-app billing, gives a details entry for
 * each asked product id, and a purchase screen PendingIntent for a product not yet owned. The
 * player owns nothing: only a test's own call adds an owned purchase, with data and a signature
 * that the test made; this service signs nothing.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PLAY_PACKAGE = "com.android.vending";

	private final Application application;
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private volatile int queryResponse = 0;

	private BillingServiceStandIn(Application application)
	{
		this.application = application;
	}

	/**
	 * Registers a new stand-in as the device's billing service, as Play does when installed.
	 */
	public static BillingServiceStandIn install(Application application)
	{
		BillingServiceStandIn service = new BillingServiceStandIn(application);
		Intent bind = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PLAY_PACKAGE;
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PLAY_PACKAGE, info.serviceInfo.name), service);
		return service;
	}

	/**
	 * A test's own purchase, signed by the test, from now on owned by the player.
	 */
	public synchronized void addOwnedPurchase(String purchaseData, String signature) throws JSONException
	{
		owned.put(new JSONObject(purchaseData).getString("productId"), new String[]{purchaseData, signature});
	}

	/**
	 * The response code that the next inventory and details queries answer with (0 is OK).
	 */
	public void setQueryResponse(int responseCode)
	{
		queryResponse = responseCode;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", queryResponse);
		ArrayList<String> details = new ArrayList<>();
		try
		{
			for(String id : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			{
				details.add(new JSONObject().put("productId", id).put("type", type).toString());
			}
		}
		catch(JSONException ex)
		{
			throw new IllegalStateException(ex);
		}
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if(owned.containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", queryResponse);
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for(Map.Entry<String, String[]> purchase : owned.entrySet())
		{
			skus.add(purchase.getKey());
			data.add(purchase.getValue()[0]);
			signatures.add(purchase.getValue()[1]);
		}
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
}
