package elvatix.android.games.meteorblaster.device;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GL driver: a GL10 that hands out fresh texture ids and ignores every
 * other call.
 */
public final class GLStandIn
{
	private GLStandIn()
	{
	}

	public static GL10 create()
	{
		final AtomicInteger nextTextureId = new AtomicInteger(1);
		return (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) ->
		{
			if(method.getName().equals("glGenTextures"))
			{
				int[] textures = (int[])args[1];
				for(int i = 0; i<(int)args[0]; i++)
				{
					textures[(int)args[2]+i] = nextTextureId.getAndIncrement();
				}
			}
			return method.getReturnType()==int.class ? 0 : null;
		});
	}
}
