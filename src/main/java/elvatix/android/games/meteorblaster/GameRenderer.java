/*
 * Connects the GL thread to native code: every frame calls NativeMethods.render and every surface
 * size change calls resize. Textures are reloaded on each surface creation. A normal creation runs
 * native init with the size passed earlier through setScreenSize; one flagged by setResuming runs
 * native resume and audio resume instead. Both cases start the view's game loop.
 */
package elvatix.android.games.meteorblaster;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
	private GameView view;
	private float screenWidth, screenHeight;
	private boolean resuming = false;

	public GameRenderer(GameView view)
	{
		this.view = view;
	}

	public void setResuming(boolean resuming)
	{
		this.resuming = resuming;
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		NativeMethods.render();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		NativeMethods.resize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		TextureHelper.loadTextures(gl);

		if(resuming)
		{
			resuming = false;
			NativeMethods.resume();
			AudioHelper.onResume();
			view.startGameLoop();
		}
		else
		{
			NativeMethods.init(screenWidth, screenHeight);
			SceneHelper.hideProgressDialog();
			
			view.startGameLoop();
		}
	}

	public void setScreenSize(float width, float height)
	{
		this.screenWidth = width;
		this.screenHeight = height;
	}
}
