/*
 * Each test starts the game through GameTestBase and then checks which native engine methods
 * ShadowNativeMethods recorded, and with what arguments. The tests cover startup, textures and the
 * loop started by a new surface, a loop that stops on pause and resumes on a later surface,
 * crashes passed on to the previous handler, Back handling and purchases without the billing
 * service. Short sleeps show that a stopped loop records no more updates.
 */
package elvatix.android.games.meteorblaster;

import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import elvatix.android.games.meteorblaster.device.Device;
import elvatix.android.games.meteorblaster.device.ShadowNativeMethods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, game loop, frames, textures, pause, resume, destroy and Back, on a device without Play's
 * billing service.
 */
public class GameLifecycleTest extends GameTestBase
{
	@Before
	public void startGame()
	{
		start();
	}

	@Test
	public void startSetsUpTheGameAndItsHelpers()
	{
		// Startup makes each of these two engine queries exactly once.
		assertEquals(1, calls("getMalai").size());
		assertEquals(1, calls("isMultitouchEnabled").size());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)!=0);
		// Start also counts one app-rater launch.
		assertEquals(1L, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

		SceneHelper.showToast("Welcome");
		// The toast shows only after the main looper is idled.
		Device.idle();
		assertEquals("Welcome", toast());
	}

	@Test
	public void surfaceLoadsTexturesInitsAndRunsTheLoop() throws Exception
	{
		Device.createSurface(activity);

		int[] background = TextureHelper.getTexture("background.png");
		int[] objects = TextureHelper.getTexture("objects.png");
		int[] helpPage = TextureHelper.getTexture("help_page.png");
		// Entries 1 and 2 of each texture match the bundled test images, and two different images
		// get different values in entry 0.
		assertArrayEquals(new int[]{64, 32}, new int[]{background[1], background[2]});
		assertArrayEquals(new int[]{32, 32}, new int[]{objects[1], objects[2]});
		assertArrayEquals(new int[]{48, 16}, new int[]{helpPage[1], helpPage[2]});
		assertNotEquals(background[0], objects[0]);

		// init gets the fixed values 470 and 320, while resize gets the view's real size.
		assertEquals(List.of(args(470.0f, 320.0f)), calls("init"));
		GameView view = Device.gameView(activity);
		assertEquals(List.of(args(view.getWidth(), view.getHeight())), calls("resize"));

		// Twenty frames of time give exactly twenty renders. At least one update has a positive
		// first argument.
		Device.runFrames(activity, 20*Device.FRAME_MILLIS);
		assertEquals(20, calls("render").size());
		assertTrue(calls("update").stream().anyMatch(call -> (double)call.get(0)>0));
	}

	@Test
	public void pauseStopsTheLoopAndTheNextSurfaceResumesIt() throws Exception
	{
		Device.createSurface(activity);
		game.pause();
		assertEquals(1, calls("pause").size());
		int updates = calls("update").size();
		// With no new updates after 100 ms, the pause has stopped the loop thread, not just
		// skipped frames.
		Thread.sleep(100);
		assertEquals(updates, calls("update").size());

		game.resume();
		Device.createSurface(activity);
		// The later surface resumes the engine once and does not run init again.
		assertEquals(1, calls("resume").size());
		assertEquals(1, calls("init").size());
		Device.runFrames(activity, 10*Device.FRAME_MILLIS);
		assertTrue(calls("update").size()>updates);

		game.pause().stop().destroy();
		// Destroy calls cleanup once, and the loop stays stopped afterwards.
		assertEquals(1, calls("cleanup").size());
		updates = calls("update").size();
		Thread.sleep(100);
		assertEquals(updates, calls("update").size());
	}

	@Test
	public void uncaughtExceptionsGoOnToTheSystemsHandler() throws Exception
	{
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> reported = new ArrayList<>();
		try
		{
			// The game from @Before is torn down so the next start installs its handler on top of
			// the recording one.
			game.pause().stop().destroy();
			Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reported.add(ex));
			start();
			RuntimeException crash = new RuntimeException("engine thread failed");
			Thread worker = new Thread(() -> { throw crash; });
			worker.start();
			worker.join();
			// The worker's crash reaches the handler that was set before start, so the game passes
			// uncaught exceptions on.
			assertEquals(List.of(crash), reported);
		}
		finally
		{
			// Restoring the previous handler keeps this test's handler out of the tests that
			// follow.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void backGoesToTheEngineFirst()
	{
		ShadowNativeMethods.setBackHandled(true);
		// When the engine handles Back the activity stays open; otherwise the activity finishes.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		ShadowNativeMethods.setBackHandled(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutPlaysBillingServicePurchasesStayUnavailable()
	{
		PurchaseHelper.purchaseItem("noads");
		Device.idle();
		assertEquals("IAB Call Unavailable. Try again later.", toast());
		PurchaseHelper.restorePurchases();
		Device.idle();
		assertEquals("IAB Call Unavailable. Try again later.", toast());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		// Purchase and restore open no purchase screen and call none of the engine's methods
		// beyond the two made at startup.
		assertEquals(List.of("getMalai", "isMultitouchEnabled"), ShadowNativeMethods.getCalls().stream().map(call -> call.get(0)).distinct().toList());
	}
}
