import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet in MicroEmulator's headless phone, from the plain classpath so the
 * test sees the game's statics, and presses keys with the codes the phone sends.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start(String jad)
	{
		Headless.main(new String[] { "--usesystemclassloader", "GameMidlet", "--propertiesjad", jad });
	}

	static void start()
	{
		start("src/main/jad/crabvolley.jad");
	}

	static void press(int code) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		// the game thread reads a key within one frame
		Thread.sleep(150);
	}

	/** Waits until the game runs screen `screen` and has drawn it. */
	static void waitFor(int screen) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			if (GameContext.screen == screen && GameContext.nextScreen < 0 && GameContext.frame > 2)
			{
				return;
			}
		}

		throw new AssertionError("screen " + screen + " not reached, at " + GameContext.screen);
	}
}
