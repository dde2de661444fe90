/*
 * Loads image assets into OpenGL textures and keeps, per file name, the texture id and pixel size
 * for later lookup. initialize must run first to set the asset manager and create the map. Loading
 * issues GL calls through the given GL10, so it needs that context current on the calling thread.
 * getTexture hands the stored values back as a three-int array.
 */
package elvatix.android.games.meteorblaster;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class TextureHelper
{
	private static class Texture
	{
		public int id;
		public int width;
		public int height;
	}
	
	private static HashMap<String, Texture> textures;
	private static AssetManager assetManager;
	
	public static void initialize(Context context)
	{
		assetManager = context.getAssets();
		
		// The map is kept across repeated initialize calls; only cleanup discards it.
		if (textures == null)
			textures = new HashMap<>();
	}
	
	public static void cleanup()
	{
		assetManager = null;
		
		if (textures != null)
		{
			textures.clear();
			textures = null;
		}
	}

	public static void loadTextures(GL10 gl)
	{
		loadTexture(gl, "background.png");
		loadTexture(gl, "objects.png");
		loadTexture(gl, "help_page.png");
	}
	
	public static void loadTexture(GL10 gl, String fileName)
	{
		// Any entry for this file is removed before reloading, so a new load replaces it.
		if (textures.containsKey(fileName))
			textures.remove(fileName);
		
		InputStream stream;
		
		try
		{
			stream = assetManager.open(fileName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// If the asset can't be opened nothing is recorded, and an entry removed above stays
			// gone.
			return;
		}

		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		try
		{
			stream.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		int[] textureIds = { -1 };
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		// Linear filtering with edges clamped; only mip level 0 is uploaded below.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// Alignment 1 lets rows of any byte width unpack without padding.
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		Texture t = new Texture();
		t.id = textureIds[0];
		t.width = bitmap.getWidth();
		t.height = bitmap.getHeight();
		textures.put(fileName, t);		
	}
	
	public static int[] getTexture(String fileName)
	{
		Texture t = textures.get(fileName);
		// Returns {id, width, height}; the file must have been loaded, since a missing key leaves
		// t null.
		return new int[] { t.id, t.width, t.height };
	}
}
