/*
 * Feeds hand-built MotionEvents to the game view and checks the touch calls ShadowNativeMethods
 * records, converted from view pixels to the 470 by 320 game area. Whether the game takes the
 * single-touch or the multi-touch path depends on isMultitouchEnabled, so it must be set before
 * start().
 */
package elvatix.android.games.meteorblaster;

import android.view.MotionEvent;

import org.junit.Test;

import java.util.List;

import elvatix.android.games.meteorblaster.device.Device;
import elvatix.android.games.meteorblaster.device.ShadowNativeMethods;

import static org.junit.Assert.assertEquals;

/**
 * Touches reach the engine in game units, on the single-touch and the multi-touch path.
 */
public class TouchTest extends GameTestBase
{
	private GameView view;

	private void startWithMultitouch(boolean enabled)
	{
		ShadowNativeMethods.setMultitouchEnabled(enabled);
		start();
		view = Device.gameView(activity);
	}

	/**
	 * An event with one pointer per x, y pair, pointer ids counting from 0.
	 */
	private void touch(int action, float... xy)
	{
		// Integer division: a trailing unpaired value is ignored.
		int count = xy.length/2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for(int i = 0; i<count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2*i];
			coords[i].y = xy[2*i+1];
		}
		// Times, meta and button state, device, edge flags, source and flags are all 0, with a
		// precision of 1.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * The call's arguments for a touch at view pixels x, y: the 470 x 320 game spans the view.
	 */
	private List<Object> at(int id, float x, float y)
	{
		// Kept in the same float operation order, since the list comparison tests floats exactly;
		// for example, a 940-pixel-wide view maps x 100 to 50.
		return args(id, x*(1f/view.getWidth())*470f, y*(1f/view.getHeight())*320f);
	}

	@Test
	public void singleTouchForwardsMovesPastTheThreshold()
	{
		startWithMultitouch(false);
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		// A 1-pixel move is not forwarded, but the 4-pixel move after it is, measured from the
		// down point.
		touch(MotionEvent.ACTION_MOVE, 101, 200);
		touch(MotionEvent.ACTION_MOVE, 104, 200);
		touch(MotionEvent.ACTION_UP, 104, 200);

		assertEquals(List.of(at(0, 100, 200)), calls("touchesBegan"));
		assertEquals(List.of(at(0, 104, 200)), calls("touchesMoved"));
		assertEquals(List.of(at(0, 104, 200)), calls("touchesEnded"));
	}

	@Test
	public void multiTouchTracksEachPointerById()
	{
		startWithMultitouch(true);
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		// The pointer index in the action bits marks pointer 1 as the new one.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 200, 300);
		// Pointer 0 moves only 1 pixel, so only pointer 1's move is reported.
		touch(MotionEvent.ACTION_MOVE, 10, 21, 250, 300);
		touch(MotionEvent.ACTION_POINTER_UP | (1<<MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 21, 250, 300);
		// Pointer 1 has ended, so its move to 290 is not reported.
		touch(MotionEvent.ACTION_MOVE, 10, 21, 290, 300);
		// Pointer 0's 50-pixel move is reported under its own id.
		touch(MotionEvent.ACTION_MOVE, 60, 21);

		assertEquals(List.of(at(0, 10, 20), at(1, 200, 300)), calls("touchesBegan"));
		assertEquals(List.of(at(1, 250, 300), at(0, 60, 21)), calls("touchesMoved"));
		assertEquals(List.of(at(1, 250, 300)), calls("touchesEnded"));
	}
}
