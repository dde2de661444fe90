/*
 * Hosts the OpenGL surface and turns Android touch events into calls on the native game code,
 * scaling view pixels into the game-space size given to setScreenSize. Input takes one of two
 * paths, chosen once at construction by asking the native side: a one-pointer path, or a
 * multi-pointer path that tracks pointers in a fixed cache of slots. Pausing pauses the GL
 * surface, audio, the renderer and native state, then stops the game-loop thread, which
 * startGameLoop creates on demand.
 */
package elvatix.android.games.meteorblaster;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class GameView
	extends GLSurfaceView
{
	private GameRenderer gameRenderer;
	private GameThread gameThread;
	
	/**
	 * Game-space size from setScreenSize; every touch coordinate is scaled into this range.
	 */
	private float screenWidth;
	private float screenHeight;
	
	/**
	 * Reciprocals of the view size in pixels, refreshed on each layout so each conversion is two
	 * multiplies. Example: a 1080-pixel-wide view with screen width 480 maps a touch at x=540 to
	 * 540 * (1/1080) * 480 = 240.
	 */
	private float oneByViewWidth;
	private float oneByViewHeight;

	private float oneByDensity;

	/**
	 * With all 11 slots filled, a further pointer gets no slot, so its began and ended calls still
	 * reach native code but its moves are never forwarded.
	 */
	private static final int TOUCH_CACHE_SIZE = 11;
	/**
	 * Compared against a squared distance, so a move must be at least sqrt(8), about 2.83 game
	 * units, from the stored point.
	 */
	private static final float TOUCH_MOVE_THRESHOLD = 8f;

	/**
	 * Only one of touch and touchCache is allocated, depending on this flag; the other stays null.
	 */
	private boolean multitouchEnabled;
	private Touch touch;
	private Touch[] touchCache;

	public GameView(Context context)
	{
		super(context);
		init();
	}

	public GameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		super.setFocusable(true);
		super.setFocusableInTouchMode(true);
		// Asks GLSurfaceView for an EGL config that includes a depth buffer.
		setEGLConfigChooser(true);

		// The first use of NativeMethods loads the native library; the answer fixes the touch path
		// for the life of this view.
		this.multitouchEnabled = NativeMethods.isMultitouchEnabled();
		if (multitouchEnabled)
		{
			touchCache = new Touch[TOUCH_CACHE_SIZE];
			
			for (int i = 0; i < TOUCH_CACHE_SIZE; ++i)
				touchCache[i] = new Touch();
		}
		else
		{
			touch = new Touch();
		}

		// Built here but only attached to the surface in begin().
		gameRenderer = new GameRenderer(this);
		Log.d("GameView", "View Created");
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		
		oneByViewWidth = 1f / viewWidth;
		oneByViewHeight = 1f / viewHeight;
	}

	/**
	 * Attaches the renderer so that rendering can start.
	 */
	public void begin()
	{
		// GLSurfaceView accepts setRenderer once per view, so begin must not be repeated.
		super.setRenderer(gameRenderer);
	}

	/**
	 * Sets the screen size.
	 */
	public void setScreenSize(float width, float height)
	{
		screenWidth = width;
		screenHeight = height;
		
		// Passed on so the renderer and the touch scaling use the same game-space size.
		gameRenderer.setScreenSize(width, height);
	}

	public void setScreenDensity(float density)
	{
		this.oneByDensity = 1f / density;
	}

	public void cleanup()
	{
		gameRenderer = null;		
	}

	/**
	 * Moves never update the stored point, so distance is measured from where the pointer went
	 * down. Example: stored (10,10), new (12,12) gives 4+4=8 and passes; new (11,12) gives 1+4=5
	 * and is dropped.
	 */
	private static boolean isTouchMoveValid(Touch touch, float x, float y)
	{
		float diffX = touch.x - x;
		float diffY = touch.y - y;
		float sqrDistance = diffX * diffX + diffY * diffY;

		return (sqrDistance >= TOUCH_MOVE_THRESHOLD);
	}

	/**
	 * Fills the first free slot; when none is free the pointer is not tracked.
	 */
	private static void addTouchToCache(Touch[] cache, int pointerId, float x, float y)
	{
		for (Touch touch : cache)
		{
			if (!touch.hasBeenSet)
			{
				touch.set(pointerId, x, y);
				break;
			}
		}
	}

	/**
	 * Frees the first set slot with this pointer id; does nothing if none matches.
	 */
	private static void removeTouchFromCache(Touch[] cache, int pointerId, float x, float y)
	{
		for (Touch touch : cache)
		{
			if (touch.hasBeenSet && touch.id == pointerId)
			{
				touch.unset();
				break;
			}
		}
	}

	/**
	 * Returns null when no set slot has this id, which the move handler uses to skip untracked
	 * pointers.
	 */
	private static Touch getTouchFromCache(Touch[] cache, int pointerId)
	{
		Touch touch = null;

		for (Touch t : cache)
		{
			if (t.id == pointerId && t.hasBeenSet)
			{
				touch = t;
				break;
			}
		}
		
		return touch;
	}

	private void doSingleTouch(MotionEvent event)
	{
		final int action = event.getAction();
		float x = event.getX() * oneByViewWidth * screenWidth;
		float y = event.getY() * oneByViewHeight * screenHeight;

		// Masking strips the pointer-index bits so only the base action is matched.
		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
					NativeMethods.touchesBegan(0, x, y);
					// The stored point becomes the reference for filtering later moves.
					touch.set(0, x, y);
				break;

			case MotionEvent.ACTION_MOVE:
					if (isTouchMoveValid(touch, x, y))
						NativeMethods.touchesMoved(0, x, y);
				
				break;

			case MotionEvent.ACTION_UP:
					touch.unset();
					NativeMethods.touchesEnded(0, x, y);
				break;

			case MotionEvent.ACTION_CANCEL:
					NativeMethods.touchesCancelled(0, x, y);
				break;
		}
	}

	private void doMultipleTouches(MotionEvent event)
	{
		final int action = event.getAction();
		// The action index names the pointer that went down or up; move events carry every pointer
		// and are walked in full below.
		final int index = event.getActionIndex();
		final int pointerId = event.getPointerId(index);

		switch (action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				{
					float x = event.getX(index) * oneByViewWidth * screenWidth;
					float y = event.getY(index) * oneByViewHeight * screenHeight;
					addTouchToCache(touchCache, pointerId, x, y);
					NativeMethods.touchesBegan(pointerId, x, y);
				}
				
				break;

			case MotionEvent.ACTION_MOVE:
				{
					final int numPointers = event.getPointerCount();

					for (int i = 0; i < numPointers; ++i)
					{
						int id = event.getPointerId(i);
						Touch touch = getTouchFromCache(touchCache, id);
						float x = event.getX(i) * oneByViewWidth * screenWidth;
						float y = event.getY(i) * oneByViewHeight * screenHeight;
						
						if (touch != null)
						{
							if (isTouchMoveValid(touch, x, y))
								NativeMethods.touchesMoved(id, x, y);
						}
					}
				}
				
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				{
					float x = event.getX(index) * oneByViewWidth * screenWidth;
					float y = event.getY(index) * oneByViewHeight * screenHeight;
					removeTouchFromCache(touchCache, pointerId, x, y);
					NativeMethods.touchesEnded(pointerId, x, y);
				}

				break;

			case MotionEvent.ACTION_CANCEL:
				{
					float x = event.getX(index) * oneByViewWidth * screenWidth;
					float y = event.getY(index) * oneByViewHeight * screenHeight;					
					// A cancel ends the whole gesture, so every slot is freed.
					for (Touch touch : touchCache)
						touch.unset();
					// Native code receives only the action-index pointer's id and position for the
					// cancel.
					NativeMethods.touchesCancelled(pointerId, x, y);
				}
				
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (multitouchEnabled)
			doMultipleTouches(event);
		else
			doSingleTouch(event);

		// Returning true consumes every event, so the view keeps receiving the rest of each
		// gesture.
		return true;
	}

	@Override
	public void onPause()
	{
		// The GL surface pauses first, then audio, the renderer's resume flag and native state;
		// stopping the loop last blocks until its thread has joined.
		super.onPause();
		
		AudioHelper.onPause();
		gameRenderer.setResuming(true);
		NativeMethods.pause();
		stopGameLoop();
	}

	@Override
	public void onResume()
	{
		// Only the GL surface resumes here; the game loop runs again only once startGameLoop is
		// called.
		super.onResume();
	}

	public void startGameLoop()
	{
		try
		{
			// A null field means no loop has run or the last one was stopped; a stopped thread is
			// replaced, never restarted.
			if (gameThread == null)
				gameThread = new GameThread();
			
			if (!gameThread.isRunning())
			{
				Log.d("GameView", "Game Loop starting");
				gameThread.setRunning(true);
				gameThread.startLoop();
				gameThread.start();
			}
		}
		catch (Exception ex)
		{
			// Failures are printed and swallowed, so the caller gets no sign that the loop did not
			// start.
			ex.printStackTrace();
		}
	}

	public void stopGameLoop()
	{
		if (gameThread == null)
			return;

		// join is retried until it returns normally, so this call blocks until the loop thread
		// ends; nulling the field lets the next start build a new thread.
		boolean retry = true;
		gameThread.setRunning(false);
		gameThread.stopLoop();

		while (retry)
		{
			try
			{
				gameThread.join();
				gameThread = null;
				retry = false;
				Log.d("GameView", "Game Loop stopped");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * One tracked pointer: its id and the point where it went down. unset clears only the flag and
	 * leaves id and coordinates stale, so every lookup checks hasBeenSet.
	 */
	private class Touch
	{
		public boolean hasBeenSet;
		public int id;
		public float x;
		public float y;

		public void set(int id, float x, float y)
		{
			this.id = id;
			this.x = x;
			this.y = y;
			hasBeenSet = true;
		}

		public void unset()
		{
			hasBeenSet = false;
		}
	}
}
