/*
 * Fixed-pace update loop that sleeps 10 ms per pass. While running is set, it passes the seconds
 * since the previous tick to SceneHelper and native update. startLoop resets the reference time,
 * so the next delta is measured from that call. Exceptions are printed and looping continues until
 * stopLoop ends run.
 */
package elvatix.android.games.meteorblaster;

import android.os.SystemClock;

public class GameThread extends Thread
{
	private volatile boolean running = false;
	private long now = 0, before = 0;
	private volatile boolean loop = true;

	public GameThread()
	{
	}

	public void run()
	{
		while(loop)
		{
			try
			{
				if(running)
				{
					now = SystemClock.uptimeMillis();
					long diff = now-before;
					double delta = (double)diff/1000;
					before = now;
					SceneHelper.update(delta);
					NativeMethods.update(delta);
				}
				Thread.sleep(10);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void startLoop()
	{
		this.loop = true;
		before = SystemClock.uptimeMillis();
	}
	
	public void stopLoop()
	{
		this.loop = false;
	}
}
