/*
 * Holds purchase state statically and sends in-app purchase requests as Mode-tagged Messages to a
 * Handler. initialize clears the handler and the queried flag; setHandler must then be given a
 * non-null handler before requestItems, purchaseItem or restorePurchases, which call it with no
 * null check.
 */
package elvatix.android.games.meteorblaster;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class PurchaseHelper
{
	private static Handler handler;
	/**
	 * Kept by reference, not copied; cleanup nulls it but leaves productsQueried, which only
	 * initialize or its setter change.
	 */
	private static ArrayList<String> products;
	private static boolean productsQueried;

	public static void initialize()
	{
		PurchaseHelper.handler = null;
		PurchaseHelper.productsQueried = false;
	}

	public static void setProducts(ArrayList<String> products)
	{
		PurchaseHelper.products = products;
	}

	public static ArrayList<String> getProducts()
	{
		return products;
	}
	
	public static void setWereProductsQueried(boolean value)
	{
		productsQueried = value;
	}
	
	public static boolean getWereProductsQueried()
	{
		return productsQueried;
	}

	public static void cleanup()
	{
		PurchaseHelper.handler = null;
		PurchaseHelper.products = null;
	}

	public static void setHandler(Handler handler)
	{
		PurchaseHelper.handler = handler;		
	}

	public static void requestItems(String[] items)
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_REQUEST_ITEMS);
		// The whole id array goes in one message under a single key.
		bundle.putStringArray("RequestProductsList", items);
		handler.sendMessage(msg);
	}

	public static void purchaseItem(String productID)
	{
		Message msg = Message.obtain();
		Bundle bundle = msg.getData();
		bundle.putInt("Mode", GameActivity.HANDLER_MODE_PURCHASE_ITEM);
		bundle.putString("PurchaseProductId", productID);
		handler.sendMessage(msg);
	}

	public static void restorePurchases()
	{
		Message msg = Message.obtain();
		msg.getData().putInt("Mode", GameActivity.HANDLER_MODE_RESTORE_PURCHASES);
		handler.sendMessage(msg);
	}
}
