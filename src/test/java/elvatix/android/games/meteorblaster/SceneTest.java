/*
 * Drives SceneHelper as the engine would and checks what Android shows or starts, then which
 * callbacks ShadowNativeMethods recorded. Each test starts a fresh game, and Device.idle() runs
 * the main-thread work each SceneHelper call posts before anything is checked.
 */
package elvatix.android.games.meteorblaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import elvatix.android.games.meteorblaster.device.Device;
import elvatix.android.games.meteorblaster.device.ShadowNativeMethods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alerts, toast, progress dialog, links, sharing and the missing ad service, as the engine asks for
 * them through SceneHelper.
 */
public class SceneTest extends GameTestBase
{
	@Before
	public void startGame()
	{
		start();
	}

	private AlertDialog showAlert(String title, String... buttons)
	{
		// The message is fixed; only the title, which also serves as the alert id in callbacks,
		// and the buttons vary.
		SceneHelper.showAlert(title, "Leave the game?", buttons);
		Device.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alertShowsItsButtonsAndReportsTheClickedIndex()
	{
		AlertDialog alert = showAlert("Quit", "Yes", "No");
		assertEquals("Quit", shadowOf(alert).getTitle());
		assertEquals("Leave the game?", shadowOf(alert).getMessage());
		// Buttons fill the negative slot first, then the positive, then the neutral, so the
		// reported index is 0, 1 and 2 in that order.
		assertEquals("Yes", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("No", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(List.of(args("Quit")), calls("onAlertPresented"));

		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		showAlert("Quit", "Yes", "No").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		showAlert("Pick", "A", "B", "C").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Device.idle();
		assertEquals(List.of(args("Quit", 1), args("Quit", 0), args("Pick", 2)), calls("onAlertButtonClicked"));
		// Clicking a button closes the alert.
		assertFalse(alert.isShowing());
	}

	@Test
	public void toastProgressDialogLinksAndSharing()
	{
		SceneHelper.showToast("Level up");
		SceneHelper.showProgressDialog();
		// A second request while the dialog is up does not add another; one dialog is shown.
		SceneHelper.showProgressDialog();
		Device.idle();
		assertEquals("Level up", toast());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Please Wait...", shadowOf((ProgressDialog)progress).getMessage());
		SceneHelper.hideProgressDialog();
		Device.idle();
		assertFalse(progress.isShowing());

		SceneHelper.openURL("https://example.org/more");
		Device.idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/more"), view.getData());
		// Sharing starts a chooser that wraps an ACTION_SEND text intent.
		SceneHelper.share();
		Device.idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share this game", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(SceneHelper.SHARE_SUBJECT, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(SceneHelper.SHARE_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutAnAdServiceAdsReportFailure()
	{
		int callsBefore = ShadowNativeMethods.getCalls().size();
		SceneHelper.showAd();
		SceneHelper.hideAd();
		Device.idle();
		// Without an ad service, showAd and hideAd neither call the engine nor show anything.
		assertEquals(callsBefore, ShadowNativeMethods.getCalls().size());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(SceneHelper.areAdsDisabled());

		SceneHelper.disableAds();
		SceneHelper.showInterstitialAd();
		Device.idle();
		assertEquals(1, calls("onAdFailed").size());
		// After disableAds and showInterstitialAd, each failure callback was recorded once.
		assertEquals(1, calls("onInterstitialAdFailed").size());
	}
}
