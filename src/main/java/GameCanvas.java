/*
 * Draws the current screen object and the two soft-key labels, and turns key events into the
 * action codes and held-direction flags kept in GameContext. tick swaps the screen object when
 * GameContext.nextScreen is set; the run loop calls it after a frame, and keyPressed ignores keys
 * while a switch is pending. The visibility callbacks pause the loop and save progress.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas
{
	/**
	 * Current screen object, replaced by tick.
	 */
	public static GameContext state;
	public static boolean active;
	
	public static void tick()
	{
		resetInput();
		GameContext.frame = 0;
		
		// Screen 13 is an exit request: progress is saved and the run loop stops instead of
		// building a screen.
		if (GameContext.nextScreen == 13)
		{
			GameContext.saveProgress();
			GameMidlet.terminated = true;
		}
		
		else
		{
			if (state != null)
			{
				GameContext.releaseState();
			}
			
			GameContext.screen = GameContext.nextScreen;
			GameContext.nextScreen = -1;
			
			// Screen 5 gets a ClientState; every other id, including 44 at startup, gets a
			// MenuScreen.
			switch (GameContext.screen)
			{
			default: state = new MenuScreen();
				break;
				
			case 5: state = new ClientState();
				break;
			}
			
			state.enter();
		}
	}
	
	public final void paint(Graphics g)
	{
		try
		{			
			// The size is read only once, after more than one frame has run, and nothing is
			// painted until then. softKeyY puts the label bottoms one pixel above the bottom edge.
			if (GameContext.screenHeight == 0)
			{
				if (GameContext.frame > 1)
				{
					GameContext.width = getWidth();
					GameContext.screenHeight = getHeight();
					GameContext.softKeyY = GameContext.screenHeight - GameContext.glyphHeight(74) - 1;
				}
				
				else
				{
					return;
				}
			}
			
			g.setClip(0, 0, GameContext.width, GameContext.screenHeight);
			g.setColor(0x0);
			
			if (state != null)
			{
				state.render(g);
			}
			
			// The clip widens to the full canvas height for the soft keys.
			g.setClip(0, 0, GameContext.width, getHeight());
			g.setColor(0xFFFFFF);
			
			if (GameContext.softKeyActions != null && GameContext.softKeyActions[0] >= 0)
			{
				// Action 12 on either key shows sprite 76; otherwise the left key uses 74 and the
				// right 75.
				drawSoftKey(g, GameContext.softKeyActions[0] == 12 ? 76 : 74, 0);
			}
			
			if (GameContext.softKeyActions != null && GameContext.softKeyActions[1] >= 0)
			{
				drawSoftKey(g, GameContext.softKeyActions[1] == 12 ? 76 : 75, GameContext.width);
			}	
		}
		
		catch (Exception e)
		{
		}
	}
	
	private static void drawSoftKey(Graphics g, int sprite, int anchorX)
	{
		int width = GameContext.glyphWidth(sprite);
		// Centres the label on anchorX, then clamps it between 1 and width - labelWidth - 1; for
		// example, width 240, label 30 and anchor 240 give 225, which is clamped to 209.
		int x = Math.max(1, anchorX - width / 2);
		
		GameContext.drawFrame(g, sprite, Math.min(GameContext.width - width - 1, x), GameContext.softKeyY, 0x14);
	}
	
	/**
	 * Synchronized with the tick in the run loop; key lasts one tick, while lastAction lasts until
	 * release.
	 */
	public final synchronized void keyPressed(int code)
	{
		if (GameContext.nextScreen >= 0)
		{
			return;
		}
		
		GameContext.lastAction = GameContext.key = mapKey(code);
		
		if (GameContext.lastAction == 1)
		{
			GameContext.upHeld = true;
		}
		
		if (GameContext.lastAction == 2)
		{
			GameContext.leftHeld = true;
		}
		
		if (GameContext.lastAction == 5)
		{
			GameContext.rightHeld = true;
		}
	}
	
	private int mapKey(int code)
	{
		int action = 0;
		
		try
		{
			action = getGameAction(code);
		}
		
		catch (Exception e)
		{
		}
		
		// Digit, '#' and '*' codes are kept raw, then '2', '8', '4' and '6' map to directions and
		// '5' or -6 to action 8, overriding getGameAction.
		if (code >= 48 && code <= 57 || code == 35 || code == 42)
		{
			action = code;
		}
		
		if (code == 50)
		{
			action = 1;
		}
		
		if (code == 56)
		{
			action = 6;
		}
		
		if (code == 52)
		{
			action = 2;
		}
		
		if (code == 54)
		{
			action = 5;
		}
		
		if (code == 53 || code == -6)
		{
			action = 8;
		}
		
		if (code != 0 && (code == -7 || code == 0))
		{
			action = -7;
		}
		
		// optional per-action key code overrides; none are configured
		int[] actions = { 8, 2, 5, 1, 6 };
		int[][] groups = { null, null, null, null, null };
		
		for (int i = 0; i < groups.length; i++)
                    {
			if (groups[i] != null)
			{
				int j;
				
				for (j = 0; j < groups[i].length && code != groups[i][j]; j++) {}
				
				if (j < groups[i].length)
				{
					action = actions[i];
				}
				
				else if (action == actions[i])
				{
					action = 0;
				}
			}
		}
		
		// Code 8 with no mapped action yields 0; any other unmapped code is returned unchanged.
		return action == 0 && code == 8 ? 0 : action != 0 ? action : code;
	}
	
	public final void keyReleased(int code)
	{
		if (code == 54564564)
		{
			keyPressed(code);
		}
		
		// Release uses the same mapping as press, so the matching held flag is cleared.
		int action = mapKey(code);
		
		if (action == 1)
		{
			GameContext.upHeld = false;
		}
		
		if (action == 2)
		{
			GameContext.leftHeld = false;
		}
		
		if (action == 5)
		{
			GameContext.rightHeld = false;
		}
		
		GameContext.lastAction = 0;
	}
	
	static void resetInput()
	{
		GameContext.upHeld = GameContext.leftHeld = GameContext.rightHeld = false;
		GameContext.lastAction = 0;
	}
	
	public final void pointerPressed(int x, int y) {}
	
	public final void pointerDragged(int x, int y) {}
	
	public final void pointerReleased(int x, int y) {}
	
	public final void showNotify()
	{
		GameMidlet.paused = false;
	}
	
	public final void hideNotify()
	{
		GameMidlet.paused = true;
		GameContext.saveProgress();
		resetInput();
		
		// On screen 5, hiding the canvas also runs ClientState.handleSoftKey.
		if (GameContext.screen == 5)
		{
			ClientState.handleSoftKey();
		}
	}
	
	public final void sizeChanged(int width, int height) {}
}
