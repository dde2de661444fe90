package elvatix.android.games.meteorblaster;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import elvatix.android.games.meteorblaster.device.Device;
import elvatix.android.games.meteorblaster.device.ShadowNativeMethods;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts GameActivity through the launcher's Device after each subclass's own preparation, and
 * destroys it after the test so that no game loop outlives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	protected ActivityController<GameActivity> game;
	protected GameActivity activity;

	@Before
	public void resetEngine()
	{
		ShadowNativeMethods.reset();
	}

	protected void start()
	{
		game = Device.start();
		activity = game.get();
	}

	@After
	public void destroyGame()
	{
		if(game!=null && !activity.isDestroyed())
		{
			game.pause().stop().destroy();
		}
	}

	protected static List<List<Object>> calls(String name)
	{
		return ShadowNativeMethods.getCalls(name);
	}

	protected static List<Object> args(Object... args)
	{
		return Arrays.asList(args);
	}

	protected static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Idles the main looper until the condition holds, as a worker thread's answer arrives.
	 */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		for(int i = 0; i<500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
