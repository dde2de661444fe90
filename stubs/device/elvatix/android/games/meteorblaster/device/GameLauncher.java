package elvatix.android.games.meteorblaster.device;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import elvatix.android.games.meteorblaster.GameActivity;
import elvatix.android.games.meteorblaster.TextureHelper;

/**
 * The start command (see README): plays the device that launches the game. It installs Play's
 * billing service stand-in, starts GameActivity, creates the GL surface, runs the game for a few
 * seconds of frames (-Dseconds=N, 3 by default), then pauses and destroys it. Android's log and the
 * engine stand-in's calls go to the console. It is the launcher, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher
{
	@Test
	public void launch() throws Exception
	{
		ShadowLog.stream = System.out;
		ShadowNativeMethods.reset();
		BillingServiceStandIn.install(RuntimeEnvironment.getApplication());

		ActivityController<GameActivity> game = Device.start();
		Device.createSurface(game.get());
		for(String texture : new String[]{"background.png", "objects.png", "help_page.png"})
		{
			Log.d("Device", "Texture "+texture+" {id, width, height}: "+Arrays.toString(TextureHelper.getTexture(texture)));
		}
		Device.runFrames(game.get(), Long.getLong("seconds", 3) * 1000);

		game.pause();
		Device.idle();
		game.stop().destroy();
		Device.idle();
	}
}
