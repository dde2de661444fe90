package elvatix.android.games.meteorblaster.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase data JSON, kept exactly as given so
 * that its signature can be checked, and the fields read from it.
 */
public class Purchase
{
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String developerPayload;

	public Purchase(String purchaseData, String signature) throws JSONException
	{
		this.originalJson = purchaseData;
		this.signature = signature;
		JSONObject json = new JSONObject(purchaseData);
		this.sku = json.getString("productId");
		this.developerPayload = json.optString("developerPayload");
	}

	public String getSku()
	{
		return sku;
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}
}
