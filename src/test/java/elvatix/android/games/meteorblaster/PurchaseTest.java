/*
 * Checks the game's in-app purchase path from end to end. The engine's requests go through
 * PurchaseHelper to the billing service installed in startGame, and the purchase screen's result
 * is fed back through the activity's onActivityResult. Each outcome is then read from the toast
 * and from the engine calls that ShadowNativeMethods records. Purchase data is signed with keys
 * made once per class and checked against the key the engine shadow hands out, so only data signed
 * with gameKey and carrying the payload the game issued is credited.
 */
package elvatix.android.games.meteorblaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import elvatix.android.games.meteorblaster.device.BillingServiceStandIn;
import elvatix.android.games.meteorblaster.device.Device;
import elvatix.android.games.meteorblaster.device.ShadowNativeMethods;
import elvatix.android.games.meteorblaster.util.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Requesting items, purchase and restore against the billing service stand-in, with
 * purchase data that the test signs with a key pair of its own, and the signature check they rest
 * on.
 */
public class PurchaseTest extends GameTestBase
{
	/**
	 * gameKey is the pair whose public half the engine shadow hands out; otherKey signs data that
	 * must be refused.
	 */
	private static KeyPair gameKey, otherKey;
	private BillingServiceStandIn billing;

	@BeforeClass
	public static void makeKeys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Generated once per class and shared by every test, since making RSA keys is costly.
		generator.initialize(1024);
		gameKey = generator.generateKeyPair();
		otherKey = generator.generateKeyPair();
	}

	@Before
	public void startGame()
	{
		// The X.509-encoded public key as Base64, the form Security.verifyPurchase takes (see the
		// last test).
		ShadowNativeMethods.setPublicKey(Base64.getEncoder().encodeToString(gameKey.getPublic().getEncoded()));
		// Registered before start(), so the billing service can already be resolved and bound when
		// the activity comes up.
		billing = BillingServiceStandIn.install(RuntimeEnvironment.getApplication());
		start();
	}

	private static String purchase(String sku, String payload)
	{
		// Minimal purchase data holding only the two fields these tests vary: the product id and
		// the payload.
		return "{\"productId\":\""+sku+"\",\"developerPayload\":\""+payload+"\"}";
	}

	private static String sign(KeyPair key, String data) throws Exception
	{
		// SHA1withRSA over the UTF-8 bytes, Base64-encoded;
		// verifyPurchaseAcceptsOnlyTheKeysOwnSignature shows the game accepts this form.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signer.sign());
	}

	/**
	 * Asks for a purchase as the engine does and returns the payload the purchase screen got.
	 */
	private String buy(String sku)
	{
		PurchaseHelper.purchaseItem(sku);
		Device.idle();
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(GameActivity.PURCHASE_REQUEST_CODE, request.requestCode);
		// The game launches the PendingIntent from getBuyIntent for a result; its saved intent
		// carries the sku and the payload the game generated, which the caller must echo back in
		// signed data.
		Intent screen = shadowOf(((RoboIntentSender)request.intentSender).getPendingIntent()).getSavedIntent();
		assertEquals(sku, screen.getStringExtra("sku"));
		return screen.getStringExtra("developerPayload");
	}

	private void finish(int resultCode, String data, String signature)
	{
		// A null data gives a null result Intent, as when the purchase screen returns nothing.
		Intent result = data==null ? null : new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		shadowOf(activity).callOnActivityResult(GameActivity.PURCHASE_REQUEST_CODE, resultCode, result);
		Device.idle();
	}

	private void requestItems() throws Exception
	{
		PurchaseHelper.requestItems(new String[]{"coins", "noads"});
		// Products are queried in the background, so the test waits for the flag instead of idling
		// once.
		idleUntil(PurchaseHelper::getWereProductsQueried);
	}

	@Test
	public void requestItemsStoresAndQueriesTheProducts() throws Exception
	{
		requestItems();
		assertEquals(List.of("coins", "noads"), PurchaseHelper.getProducts());

		// A non-zero response code makes the next query fail, and the flag goes back to false, so
		// a failed later query undoes an earlier success.
		billing.setQueryResponse(6);
		PurchaseHelper.requestItems(new String[]{"coins"});
		idleUntil(() -> !PurchaseHelper.getWereProductsQueried());
	}

	@Test
	public void verifiedPurchaseWithItsPayloadIsCredited() throws Exception
	{
		String data = purchase("noads", buy("noads"));
		finish(Activity.RESULT_OK, data, sign(gameKey, data));
		assertEquals("Purchase Successful!", toast());
		data = purchase("coins", buy("coins"));
		finish(Activity.RESULT_OK, data, sign(gameKey, data));
		assertEquals(List.of(args("noads"), args("coins")), calls("onPurchaseCompleted"));
	}

	@Test
	public void foreignSignaturePayloadOrMissingKeyCreditNothing() throws Exception
	{
		// Three refusals in turn: signed with the wrong key, carrying a payload other than the one
		// the game just issued, and correctly signed while the engine hands out no key.
		String data = purchase("noads", buy("noads"));
		finish(Activity.RESULT_OK, data, sign(otherKey, data));
		buy("noads");
		data = purchase("noads", "another payload");
		finish(Activity.RESULT_OK, data, sign(gameKey, data));
		ShadowNativeMethods.setPublicKey(null);
		data = purchase("noads", buy("noads"));
		finish(Activity.RESULT_OK, data, sign(gameKey, data));

		// None of the refusals shows a toast or credits anything.
		assertNull(toast());
		assertEquals(List.of(), calls("onPurchaseCompleted"));
	}

	@Test
	public void cancelledOwnedAndEmptyResultsAreNotCredited() throws Exception
	{
		buy("noads");
		// Empty data, unlike null, still produces a result Intent.
		finish(Activity.RESULT_CANCELED, "", null);
		assertEquals("Purchase Failed", toast());

		ShadowActivity.IntentSenderRequest open = shadowOf(activity).getLastIntentSenderRequest();
		buy("noads");
		// A cancelled purchase does not block the next one: a second buy launches a new purchase
		// screen.
		assertNotSame(open, shadowOf(activity).getLastIntentSenderRequest());
		finish(Activity.RESULT_CANCELED, null, null);

		// Owning coins makes getBuyIntent answer code 7 without a PendingIntent, so no purchase
		// screen opens.
		billing.addOwnedPurchase(purchase("coins", "earlier"), sign(gameKey, purchase("coins", "earlier")));
		PurchaseHelper.purchaseItem("coins");
		Device.idle();
		assertEquals("Item previously purchased! Try restoring!", toast());
		// Two failures reach the engine, each with an empty product id.
		assertEquals(List.of(args(""), args("")), calls("onPurchaseFailed"));
		assertEquals(List.of(), calls("onPurchaseCompleted"));
	}

	@Test
	public void restoreReportsOwnedVerifiedProducts() throws Exception
	{
		billing.addOwnedPurchase(purchase("noads", "earlier"), sign(gameKey, purchase("noads", "earlier")));
		// Only the owned purchase signed with gameKey may be restored.
		billing.addOwnedPurchase(purchase("coins", "earlier"), sign(otherKey, purchase("coins", "earlier")));
		// Restoring needs the products queried first; the next test shows the outcome without
		// that.
		requestItems();

		PurchaseHelper.restorePurchases();
		idleUntil(() -> "Restore Successful".equals(toast()));
		assertEquals(List.of(args("noads")), calls("onPurchaseRestored"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// Restore shows one progress dialog and closes it when done.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void restoreTellsEachOtherOutcome() throws Exception
	{
		// No products were requested yet.
		PurchaseHelper.restorePurchases();
		idleUntil(() -> "Something went wrong. Try again later.".equals(toast()));
		requestItems();
		PurchaseHelper.restorePurchases();
		idleUntil(() -> "Nothing to restore".equals(toast()));
		billing.setQueryResponse(6);
		PurchaseHelper.restorePurchases();
		idleUntil(() -> "Restore Failed!".equals(toast()));

		// Each restore shows its own dialog, and all three are closed by the end.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertEquals(List.of(), calls("onPurchaseRestored"));
	}

	@Test
	public void verifyPurchaseAcceptsOnlyTheKeysOwnSignature() throws Exception
	{
		String key = Base64.getEncoder().encodeToString(gameKey.getPublic().getEncoded());
		String data = purchase("noads", "p");
		String signature = sign(gameKey, data);

		assertTrue(Security.verifyPurchase(key, data, signature));
		// The signature covers the whole data, so changing only the product id breaks it.
		assertFalse(Security.verifyPurchase(key, purchase("coins", "p"), signature));
		assertFalse(Security.verifyPurchase(key, data, sign(otherKey, data)));
		assertFalse(Security.verifyPurchase(null, data, signature));
		// An empty or malformed signature must give false, not throw.
		assertFalse(Security.verifyPurchase(key, data, ""));
		assertFalse(Security.verifyPurchase(key, data, "not a signature"));
	}
}
