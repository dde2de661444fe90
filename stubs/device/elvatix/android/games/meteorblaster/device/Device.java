package elvatix.android.games.meteorblaster.device;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import elvatix.android.games.meteorblaster.GameActivity;
import elvatix.android.games.meteorblaster.GameView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device around the game: it creates GameActivity as Android does, plays the GL
 * thread (surface creation, size and frames, with the GL stand-in) and moves the clock on, which
 * the game loop reads.
 */
public final class Device
{
	public static final GL10 GL = GLStandIn.create();
	public static final int FRAME_MILLIS = 16;

	private Device()
	{
	}

	/**
	 * Turns the display to landscape, as the manifest asks, and creates the activity.
	 */
	public static ActivityController<GameActivity> start()
	{
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		idle();
		return game;
	}

	/**
	 * Runs what is due on the main thread, as its looper does when it has time.
	 */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static GameView gameView(GameActivity activity)
	{
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (GameView)((ViewGroup)content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * The renderer that the view hands its GL thread.
	 */
	public static GLSurfaceView.Renderer renderer(GameActivity activity)
	{
		return ReflectionHelpers.getField(gameView(activity), "mRenderer");
	}

	/**
	 * Creates the GL surface and gives it the view's size in pixels.
	 */
	public static void createSurface(GameActivity activity)
	{
		GameView view = gameView(activity);
		GLSurfaceView.Renderer renderer = renderer(activity);
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
		idle();
	}

	/**
	 * Draws a frame every FRAME_MILLIS of device time for the given time, moving the clock on by as
	 * much and giving the game loop as much real time to tick.
	 */
	public static void runFrames(GameActivity activity, long millis) throws InterruptedException
	{
		GLSurfaceView.Renderer renderer = renderer(activity);
		for(long elapsed = 0; elapsed<millis; elapsed += FRAME_MILLIS)
		{
			renderer.onDrawFrame(GL);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
			Thread.sleep(FRAME_MILLIS);
		}
	}
}
