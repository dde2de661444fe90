package elvatix.android.games.meteorblaster;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rate prompt, from the fifth launch once two days have passed since the first. The
 * game's start counts as the first launch.
 */
public class AppRaterTest extends GameTestBase
{
	private static final long THREE_DAYS = 3L*24*60*60*1000;

	@Before
	public void startGame()
	{
		start();
	}

	private void firstLaunchedAgo(long millis)
	{
		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis()-millis).commit();
	}

	/**
	 * Launches once more and returns the dialog that launch showed, or null.
	 */
	private Dialog launch()
	{
		Dialog before = ShadowDialog.getLatestDialog();
		AppRater.appLaunched(activity);
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest==before ? null : latest;
	}

	/**
	 * Clicks the button with that text; the dialog's title may hold the same text.
	 */
	private static void click(Dialog dialog, String text)
	{
		ArrayList<View> found = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(found.size()-1).performClick();
	}

	@Test
	public void promptsFromTheFifthLaunchAfterTwoDaysUntilDeclined()
	{
		firstLaunchedAgo(THREE_DAYS);
		assertNull(launch());
		assertNull(launch());
		assertNull(launch());
		firstLaunchedAgo(0);
		assertNull(launch());
		firstLaunchedAgo(THREE_DAYS);

		Dialog prompt = launch();
		assertEquals("Rate Meteor Blaster", shadowOf(prompt).getTitle());
		click(prompt, "Remind me later");
		prompt = launch();
		click(prompt, "Rate Meteor Blaster");
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id="+BuildConfig.APPLICATION_ID), store.getData());

		click(launch(), "No, thanks");
		assertNull(launch());
		assertNull(launch());
	}
}
