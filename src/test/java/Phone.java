import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator's headless phone, from the plain classpath so the
 * test sees the game's statics, and presses keys with the codes the phone sends. After
 * takeOver() the test runs the frames itself, as GameMidlet.run does, with 40 ms of game time
 * a frame, and a drawing error fails the test instead of being dropped by GameCanvas.paint.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean steppedByTest;
	private static Graphics graphics;
	/** What the last frame drew. */
	static Image image;

	static void start(String jad)
	{
		// The system class loader lets the test read and set the game's statics directly.
		Headless.main(new String[] { "--usesystemclassloader", "GameMidlet", "--propertiesjad", jad });
	}

	static void start()
	{
		start("src/main/jad/crabvolley.jad");
	}

	/** Starts the game, waits for its first screen and stops its thread. */
	static void takeOver(String jad) throws InterruptedException
	{
		start(jad);
		// 44 is the first screen, the language list.
		waitFor(44);
		final GameContext first = GameCanvas.state;
		final boolean[] stopped = { false };
		GameCanvas.state = new GameContext()
		{
			void enter() {}

			void tick()
			{
				stopped[0] = true;
				// an Error passes the run loop's catch and ends the game thread
				throw new ThreadDeath();
			}

			void render(Graphics g) {}
		};

		// Waits until the game thread has thrown out of its loop, then gives it a moment to
		// finish.
		while (!stopped[0])
		{
			Thread.sleep(5);
		}

		Thread.sleep(50);
		// Puts the first screen back, so the frames the test runs carry on from it.
		GameCanvas.state = first;
		image = Image.createImage(GameContext.width, GameContext.screenHeight);
		graphics = image.getGraphics();
		steppedByTest = true;
	}

	static void takeOver() throws InterruptedException
	{
		takeOver("src/main/jad/crabvolley.jad");
	}

	static GameCanvas canvas()
	{
		return (GameCanvas)Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	static void press(int code) throws InterruptedException
	{
		if (steppedByTest)
		{
			// Press and release each get a frame, so the game sees the key down in one frame and
			// up in the next.
			canvas().keyPressed(code);
			frames(1);
			canvas().keyReleased(code);
			frames(1);
			return;
		}

		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		// the game thread reads a key within one frame
		Thread.sleep(150);
	}

	/** Presses the keys in turn. */
	static void keys(int... codes) throws InterruptedException
	{
		for (int i = 0; i < codes.length; i++)
		{
			press(codes[i]);
		}
	}

	/** Runs n frames as GameMidlet.run does, each 40 ms of game time. */
	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			if (GameCanvas.state instanceof ClientState)
			{
				// Moves ClientState's nowMillis back 40 every frame, so a match sees 40 ms pass
				// per frame whatever the real time is.
				setStatic("nowMillis", Long.valueOf(((Long)getStatic("nowMillis")).longValue() - 40));
			}

			GameContext.frame++;
			GameCanvas.state.tick();
			// Cleared after the tick, so a press counts for one frame only.
			GameContext.key = 0;

			if (GameContext.nextScreen >= 0)
			{
				GameCanvas.tick();
			}

			// The clip is reset in case the last render left one set.
			graphics.setClip(0, 0, GameContext.width, GameContext.screenHeight);
			GameCanvas.state.render(graphics);
		}
	}

	/** From the language list: no sound, then the logos and the title run out to the main menu. */
	static void toMainMenu() throws InterruptedException
	{
		keys(SELECT, SELECT);
		until(4);
	}

	/** Zeroed saved bytes, the first game's tips seen, and the menu at `page`. */
	static void freshSaveAtMenu(int page)
	{
		GameContext.saveData = new byte[GameContext.saveData.length];
		setStatic("firstRun", Boolean.FALSE);
		MenuScreen.menuPage = page;
		MenuScreen.itemIndex = 0;
		// Forces the menu to be entered again with the page and cursor set above.
		GameContext.nextScreen = 4;
		until(4);
	}

	/** Runs frames until the game shows screen `screen`, at most 60 s of game time. */
	static void until(int screen)
	{
		// 1500 frames of 40 ms is 60 s. It also keeps going while a screen change is still
		// pending.
		for (int i = 0; i < 1500 && (GameContext.screen != screen || GameContext.nextScreen >= 0); i++)
		{
			frames(1);
		}

		org.junit.Assert.assertEquals(screen, GameContext.screen);
	}

	/** How many pixels of the last frame have colour rgb. */
	static int count(int rgb)
	{
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int n = 0;

		for (int i = 0; i < pixels.length; i++)
		{
			// The alpha byte is masked off, so rgb is compared as 0xRRGGBB.
			n += (pixels[i] & 0xFFFFFF) == rgb ? 1 : 0;
		}

		return n;
	}

	/** Waits until the game thread runs screen `screen` and has drawn it. */
	static void waitFor(int screen) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			// frame > 2 and a known screenHeight show that the screen has been drawn.
			if (GameContext.screen == screen && GameContext.nextScreen < 0 && GameContext.frame > 2 && GameContext.screenHeight > 0)
			{
				return;
			}
		}

		throw new AssertionError("screen " + screen + " not reached, at " + GameContext.screen);
	}

	/** A private static of ClientState, for setting up a situation in a match. */
	static Object getStatic(String name)
	{
		return getStatic(ClientState.class, name);
	}

	static Object getStatic(Class type, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);

			return field.get(null);
		}

		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Like getStatic(String), this reaches only ClientState.
	 */
	static void setStatic(String name, Object value)
	{
		try
		{
			Field field = ClientState.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		}

		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
