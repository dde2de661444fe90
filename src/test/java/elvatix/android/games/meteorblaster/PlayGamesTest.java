/*
 * Each test starts the game, drives GooglePlayGamesHelper and DataHelper as the engine would,
 * idles the main looper so results arrive, and checks the engine callbacks recorded by
 * ShadowNativeMethods. The tests cover sign-in, sign-out and a refused sign-in, then leaderboards,
 * achievements and cloud data, first while signed out and then while signed in. Enabling cloud
 * storage is not enough on its own: saving and loading also need a signed-in player.
 */
package elvatix.android.games.meteorblaster;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import elvatix.android.games.meteorblaster.device.Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, leaderboards, achievements and cloud data, as the engine asks for them through
 * GooglePlayGamesHelper and DataHelper.
 */
public class PlayGamesTest extends GameTestBase
{
	@Before
	public void startGame()
	{
		start();
	}

	private static void signIn()
	{
		GooglePlayGamesHelper.signIn();
		// Sign-in results are delivered on the main looper, so idling is what makes the callbacks
		// run.
		Device.idle();
	}

	@Test
	public void signInSignOutAndRefusedSignIn()
	{
		signIn();
		assertEquals(1, calls("onGPGSignInSucceeded").size());
		assertTrue(GooglePlayGamesHelper.isSignedIn());

		GooglePlayGamesHelper.signOut();
		Device.idle();
		assertEquals(1, calls("onGPGSignOut").size());
		assertFalse(GooglePlayGamesHelper.isSignedIn());

		// Only the next sign-in is refused, and it reports failure instead of success.
		GameHelper.refuseNextSignIn();
		signIn();
		assertEquals(1, calls("onGPGSignInFailed").size());
		assertFalse(GooglePlayGamesHelper.isSignedIn());
	}

	@Test
	public void leaderboardKeepsTheBestScore()
	{
		GooglePlayGamesHelper.submitScore("high", 5000);
		GooglePlayGamesHelper.loadScore("high");
		GooglePlayGamesHelper.showLeaderboard("high");
		Device.idle();
		// Calls made while signed out load nothing and open no screen, yet they leave the player
		// signed in for the calls that follow.
		assertEquals(List.of(), calls("onLeaderboardScoreLoaded"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(GooglePlayGamesHelper.isSignedIn());

		GooglePlayGamesHelper.submitScore("high", 1200);
		GooglePlayGamesHelper.submitScore("high", 900);
		GooglePlayGamesHelper.loadScore("high");
		GooglePlayGamesHelper.loadScore("weekly");
		GooglePlayGamesHelper.showLeaderboard("high");
		Device.idle();
		// Of 1200 and then 900, the higher score is kept. The 5000 sent while signed out is not
		// kept, and a leaderboard with no score loads as 0.
		assertEquals(List.of(args("high", 1200L), args("weekly", 0L)), calls("onLeaderboardScoreLoaded"));
		// The leaderboard screen is opened for a result with its own request code.
		assertEquals(GameActivity.SHOW_LEADERBOARD_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void achievementsAreKeptAndShown()
	{
		GooglePlayGamesHelper.showAchievements();
		Device.idle();
		// Signed out, asking for achievements opens nothing but leaves the player signed in.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(GooglePlayGamesHelper.isSignedIn());

		GooglePlayGamesHelper.unlockAchievement("first_blood");
		GooglePlayGamesHelper.incrementAchievement("steps", 5);
		GooglePlayGamesHelper.showAchievements();
		Device.idle();
		assertTrue(Games.Achievements.isUnlocked("first_blood"));
		assertEquals(5, Games.Achievements.getSteps("steps"));
		assertEquals(GameActivity.SHOW_ACHIEVEMENTS_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void cloudDataIsSavedAndLoadedOnlyWhenEnabledAndSignedIn()
	{
		byte[] save = {1, 2, 3};
		DataHelper.enableCloudStorage();
		DataHelper.saveToCloud(new byte[]{9});
		DataHelper.loadFromCloud();
		// Cloud storage is enabled but nobody is signed in, so neither the save nor the load takes
		// effect.
		assertEquals(List.of(), calls("onCloudDataLoaded"));

		signIn();
		DataHelper.loadFromCloud();
		// The first load after sign-in returns an empty array, because the earlier save never
		// reached the cloud.
		assertArrayEquals(new byte[0], (byte[])calls("onCloudDataLoaded").get(0).get(1));
		DataHelper.saveToCloud(save);
		DataHelper.disableCloudStorage();
		DataHelper.saveToCloud(new byte[]{8});
		DataHelper.loadFromCloud();
		// With storage disabled, the save of 8 and the load are both ignored, so there is still
		// one callback.
		assertEquals(1, calls("onCloudDataLoaded").size());

		DataHelper.enableCloudStorage();
		DataHelper.initialize(activity);
		// Re-initializing keeps cloud storage enabled.
		assertTrue(DataHelper.isCloudStorageEnabled());
		DataHelper.loadFromCloud();
		assertEquals(2, calls("onCloudDataLoaded").size());
		assertEquals(DataHelper.CLOUD_DATA_SLOT, calls("onCloudDataLoaded").get(1).get(0));
		// The data comes back in the shared slot as the bytes saved while enabled, not the 9 or
		// the 8.
		assertArrayEquals(save, (byte[])calls("onCloudDataLoaded").get(1).get(1));
	}
}
