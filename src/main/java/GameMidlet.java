/*
 * Starts the game: builds the full-screen canvas and the first screen, then runs one loop thread
 * that ticks the current screen, applies screen switches and repaints at up to targetFps frames
 * per second. paused and terminated are shared with the lifecycle callbacks, and gameInitialized,
 * checked under the instance lock, makes GameContext.shutdown run once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable, CommandListener
{
	public static GameMidlet instance;
	private static GameCanvas canvas;
	public static boolean paused;
	private static boolean started;
	public static boolean terminated;
	private static boolean gameInitialized;
	public static int targetFps;

	public GameMidlet()
	{
		instance = this;
		terminated = false;
		paused = false;
		started = false;
		canvas = new GameCanvas();
		canvas.setFullScreenMode(true);
		// The first screen is requested here and built at once by GameCanvas.tick.
		GameContext.nextScreen = 44;
		GameContext.init();
		GameCanvas.tick();
		ClientState.init();
	}
	
	public void startApp()
	{
		// Only the first start shows the canvas and starts the loop thread; later calls just
		// resume.
		if (!started)
		{
			started = true;
			Display.getDisplay(this).setCurrent(canvas);
			GameCanvas.active = true;
			new Thread(this).start();
		}

		if (GameCanvas.active)
		{
			canvas.showNotify();
		}
	}
	
	public void pauseApp()
	{
		if (GameCanvas.active)
		{
			canvas.hideNotify();
		}
	}
	
	public void destroyApp(boolean unconditional)
	{
		if (MenuScreen.isBluetoothSupported())
		{
			BluetoothLink.disconnect();
		}
		
		synchronized (this)
		{
			if (gameInitialized)
			{
				try
				{
					gameInitialized = false;
					GameContext.shutdown();
				}
				
				catch (Exception e) {}
			}
		}
		
		terminated = true;
	}
	
	public void run()
	{
		gameInitialized = true;
		targetFps = 120;
		long lastTime = System.currentTimeMillis();
		
		while (!terminated)
		{
			try
			{
				GameCanvas gc = canvas;
				
				GameContext.frame++;
				
				// A key pressed during the tick waits for the lock, so it reaches the next tick.
				synchronized (gc)
				{
					// Screen 5 keeps ticking even while paused or hidden.
					if (!paused && GameCanvas.active || GameContext.screen == 5)
					{
						GameCanvas.state.tick();
					}
					
					// The key lives for exactly one tick.
					GameContext.key = 0;
				}
				
				if (GameContext.nextScreen >= 0)
				{
					GameCanvas.tick();
				}
				
				if (!paused && GameCanvas.active)
				{
					gc.repaint();
					gc.serviceRepaints();
				}
			}
			
			catch (Exception e) {}
			
			if (!terminated && targetFps > 0)
			{
				// Yields until 1000 / targetFps ms have passed since the last frame (8 ms at 120);
				// the first test exits early if the clock jumps back.
				while (lastTime <= System.currentTimeMillis() && lastTime + 1000 / targetFps > System.currentTimeMillis())
				{
					Thread.yield();
				}
			}
			
			// A frame gap over 3 s is treated as a missed suspend: hideNotify and showNotify save
			// progress and clear input.
			if (!paused && lastTime + 3000L < System.currentTimeMillis() && GameContext.frame >= 2)
			{
				canvas.hideNotify();
				canvas.showNotify();
			}
			
			lastTime = System.currentTimeMillis();
			Thread.yield();
			
			try
			{
				Thread.sleep(10);
			}
			
			catch (Exception e) {}
		}
		
		// Shutdown runs here only if destroyApp has not already done it.
		synchronized (this)
		{
			if (gameInitialized)
			{
				gameInitialized = false;
				GameContext.shutdown();
			}
		}
		
		notifyDestroyed();
	}
	
	public void commandAction(Command cmd, Displayable d) {}
}
