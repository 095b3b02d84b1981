import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Base of the screen states. Holds what every state shares: the state numbers, the frame and key
 * values, the canvas size and soft keys, and the helpers for texts, fonts, sprites, numbered data,
 * the saved bytes, integer maths and sound.
 */
abstract class GameContext
{
	/**
	 * Number of the state shown now; tick and render go to it.
	 */
	public static int screen;
	/**
	 * -1 means no switch is pending. The test helpers treat 0 or more as a switch still under way.
	 */
	public static int nextScreen = -1;
	public static int frame;
	public static int key;
	public static int lastAction;
	public static boolean upHeld, leftHeld, rightHeld;
	public static int width, screenHeight;
	public static int softKeyY;
	public static int[] softKeyActions;
	public static int listHeight;
	public static int highlightColor = 0x2050B0;
	public static int spriteSeed;
	/** Radices of the look digits packed in valueAt(1): colour, shell row, shell column, claws. */
	public static int[] spriteDims = { 4, 3, 4, 7 };
	/** Saved bytes; the layout is set by the callers, the last slot used is 56. */
	public static byte[] saveData;

	private static String[] strings;
	private static Hashtable sprites = new Hashtable();
	private static Font[] fonts;
	private static Random random = new Random();
	private static Player player;

	abstract void enter();

	abstract void tick();

	abstract void render(Graphics g);

	/**
	 * Loads the saved bytes (zeros when nothing is saved yet) and the first string table.
	 */
	static void init()
	{
		// 57 bytes, which is the last slot 56 plus one. The array stays all zero when no record
		// exists or the store fails.
		saveData = new byte[57];

		try
		{
			RecordStore store = RecordStore.openRecordStore("save", true);

			// Only record 1 is used. A shorter saved record fills just its length and leaves the
			// rest zero, and a longer one is cut to 57 bytes.
			if (store.getNumRecords() > 0)
			{
				byte[] saved = store.getRecord(1);
				System.arraycopy(saved, 0, saveData, 0, Math.min(saved.length, saveData.length));
			}

			store.closeRecordStore();
		}

		catch (Exception e) {}

		loadStrings(0);
	}

	static void saveProgress()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("save", true);

			// Record 1 is overwritten once it exists. The first save adds it instead, so the next
			// init finds it.
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, saveData, 0, saveData.length);
			}

			else
			{
				store.addRecord(saveData, 0, saveData.length);
			}

			store.closeRecordStore();
		}

		catch (Exception e) {}
	}

	static void releaseState()
	{
		// This also drops the names remembered as missing, so they are tried again after the
		// release.
		sprites = new Hashtable();
	}

	static void shutdown()
	{
		// Progress is stored first, so a sound that fails to close cannot keep it from being
		// written.
		saveProgress();
		stopSound();
	}

	static int valueAt(int slot)
	{
		// Reads slots slot..slot+3 big-endian, so slot must be at most 53. Bytes 0, 0, 3, 232 read
		// as 1000.
		return (saveData[slot] & 255) << 24 | (saveData[slot + 1] & 255) << 16 | (saveData[slot + 2] & 255) << 8 | saveData[slot + 3] & 255;
	}

	static void storeValue(int value, int slot)
	{
		for (int i = 0; i < 4; i++)
		{
			// High byte first, the reverse of valueAt. 50000 at slot 32 writes 0, 0, 195, 80 to
			// slots 32..35.
			saveData[slot + i] = (byte)(value >> 24 - 8 * i);
		}
	}

	/**
	 * Reads /lang<n>.txt: UTF-8, one string a line, a line break inside a string written as \n.
	 */
	static void loadStrings(int language)
	{
		try
		{
			String text = new String(readResource("/lang" + language + ".txt"), "UTF-8");
			String[] table = new String[0];
			StringBuffer line = new StringBuffer();

			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);

				// The two characters backslash and n become a line break. A backslash before
				// anything else is kept as it is.
				if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n')
				{
					line.append('\n');
					i++;
				}

				else if (c == '\n')
				{
					// An empty line still takes an entry, so the ids of later strings do not
					// shift.
					table = appendTo(table, line.toString());
					line.setLength(0);
				}

				else if (c != '\r')
				{
					// A carriage return is dropped, so files with CRLF line ends read the same.
					line.append(c);
				}
			}

			// A last line without a line break is still kept. A trailing empty line adds nothing.
			strings = line.length() > 0 ? appendTo(table, line.toString()) : table;
		}

		catch (Exception e) {}
	}

	static String getString(int id)
	{
		// Gives null for an id out of range, or when no table has loaded.
		return strings != null && id >= 0 && id < strings.length ? strings[id] : null;
	}

	private static Font font(int font)
	{
		if (fonts == null)
		{
			// Index 0 is small, 1 medium, 2 large, 3 bold large. The fonts are made once, on first
			// use.
			fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE) };
		}

		return fonts[font];
	}

	static int metric(int font)
	{
		return font(font).getHeight();
	}

	static int textWidth(String s, int font)
	{
		return font(font).stringWidth(s);
	}

	static void drawText(Graphics g, String s, int x, int y, int anchor, int font)
	{
		g.setFont(font(font));

		// drawString takes no VCENTER, so the text is moved up by half its height instead.
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= metric(font) / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}

		g.drawString(s, x, y, anchor);
	}

	static void drawPanel(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0x183070);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	static void drawScrollBar(Graphics g, int right, int top, int height, int offset, int visible, int total)
	{
		g.setColor(0x183070);
		g.fillRect(right - 6, top, 6, height);
		g.setColor(0xFFFFFF);
		// The thumb's top and length are scaled by total, so total must not be 0. The thumb is at
		// least 2 px tall.
		g.fillRect(right - 5, top + offset * height / total, 4, Math.max(2, visible * height / total));
	}

	static String[] appendTo(String[] list, String s)
	{
		return appendLines(list, new String[] { s });
	}

	static String[] appendLines(String[] a, String[] b)
	{
		String[] joined = new String[a.length + b.length];
		System.arraycopy(a, 0, joined, 0, a.length);
		System.arraycopy(b, 0, joined, a.length, b.length);

		return joined;
	}

	private static byte[] readResource(String name)
	{
		try
		{
			InputStream in = GameContext.class.getResourceAsStream(name);

			if (in == null)
			{
				return null;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];

			// read gives -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, n);
			}

			in.close();

			return out.toByteArray();
		}

		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Numbered data /<id>.txt: decimal numbers separated by anything else.
	 */
	static int[] loadTable(int id)
	{
		byte[] text = readResource("/" + id + ".txt");

		if (text == null)
		{
			return null;
		}

		// Each number takes at least one byte, so text.length entries always suffice.
		int[] values = new int[text.length];
		int count = 0;
		int value = 0;
		int sign = 1;
		boolean inNumber = false;

		for (int i = 0; i <= text.length; i++)
		{
			// The space added after the last byte closes a number that ends the file.
			int c = i < text.length ? text[i] : ' ';

			if (c >= '0' && c <= '9')
			{
				value = value * 10 + c - '0';
				inNumber = true;
			}

			else if (c == '-' && !inNumber)
			{
				// A minus counts only before digits. Inside a number it ends that number, so "3-4"
				// gives 3 and 4. "10, -2" gives 10 and -2.
				sign = -1;
			}

			else
			{
				if (inNumber)
				{
					values[count++] = sign * value;
				}

				value = 0;
				sign = 1;
				inNumber = false;
			}
		}

		int[] table = new int[count];
		System.arraycopy(values, 0, table, 0, count);

		return table;
	}

	static byte[] loadBytes(int id)
	{
		int[] table = loadTable(id);

		if (table == null)
		{
			return null;
		}

		byte[] bytes = new byte[table.length];

		for (int i = 0; i < table.length; i++)
		{
			// Only the low 8 bits are kept, so 200 becomes -56.
			bytes[i] = (byte)table[i];
		}

		return bytes;
	}

	private static Image sprite(String name)
	{
		Object cached = sprites.get(name);

		if (cached == null)
		{
			try
			{
				cached = Image.createImage(name);
			}

			catch (Exception e)
			{
				// A sprite that does not ship is remembered by its name, so it is looked up once.
				cached = name;
			}

			sprites.put(name, cached);
		}

		return cached instanceof Image ? (Image)cached : null;
	}

	static Image glyphImage(int id)
	{
		return sprite("/" + id + ".png");
	}

	static int glyphWidth(int id)
	{
		Image image = glyphImage(id);

		return image == null ? 0 : image.getWidth();
	}

	static int glyphHeight(int id)
	{
		Image image = glyphImage(id);

		return image == null ? 0 : image.getHeight();
	}

	static void drawFrame(Graphics g, int id, int x, int y, int anchor)
	{
		// The variant for the current spriteSeed comes first, then the plain /<id>.png. Nothing is
		// drawn when neither loads.
		Image image = sprite("/" + id + "_" + spriteSeed + ".png");

		if (image == null)
		{
			image = glyphImage(id);
		}

		if (image != null)
		{
			g.drawImage(image, x, y, anchor);
		}
	}

	static void setSoftKeys(int left, int right)
	{
		softKeyActions = new int[] { left, right };
	}

	static long sqrtLong(long v)
	{
		if (v <= 0)
		{
			return 0;
		}

		// The double root can be off by one for large v. The two loops below make it exact, for
		// example 99 gives 9.
		long root = (long)Math.sqrt(v);

		while (root * root > v)
		{
			root--;
		}

		while ((root + 1) * (root + 1) <= v)
		{
			root++;
		}

		return root;
	}

	/** Sine of a (804 = pi), times 256. */
	static int sinOf(int a)
	{
		// Rounded to the nearest integer. sinOf(402) is 256 and sinOf(804) is 0.
		return (int)Math.floor(Math.sin(a * Math.PI / 804) * 256 + 0.5);
	}

	static int cosOf(int a)
	{
		return (int)Math.floor(Math.cos(a * Math.PI / 804) * 256 + 0.5);
	}

	/**
	 * Angle of the vector (x, y), 804 = pi. CLDC has no atan, so the angle is found by bisection
	 * on the side of (x, y) relative to the direction tried.
	 */
	static int angleOf(int x, int y)
	{
		double a = 0;
		double step = Math.PI;

		for (int i = 0; i < 24; i++)
		{
			// The sign of the cross product tells which side of angle a the vector (x, y) lies on.
			// Each of the 24 steps halves the step, which ends below one unit of 804. angleOf(0,
			// 5) gives 402.
			a += Math.cos(a) * y - Math.sin(a) * x > 0 ? step : -step;
			step /= 2;
		}

		return (int)Math.floor(a * 804 / Math.PI + 0.5);
	}

	static int randomBelow(int n)
	{
		// n must be positive, or nextInt throws.
		return random.nextInt(n);
	}

	/**
	 * Plays /<id>.mid when sound is on (saveData[0] != 0).
	 */
	static void playCue(int id)
	{
		if (saveData[0] == 0)
		{
			return;
		}

		// Only one cue plays at a time; a new cue closes the one before it.
		stopSound();

		try
		{
			player = Manager.createPlayer(GameContext.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
			player.start();
		}

		catch (Exception e)
		{
			// A file that is missing or cannot be played leaves the game silent, with no error
			// shown.
			player = null;
		}
	}

	/** Applies the sound setting: stops what plays when sound is off. */
	static void applySoundSetting()
	{
		if (saveData[0] == 0)
		{
			stopSound();
		}
	}

	private static void stopSound()
	{
		if (player != null)
		{
			try
			{
				player.close();
			}

			catch (Exception e) {}

			player = null;
		}
	}

	/** This build is the demo when the descriptor says Glu-Demo-Enabled: true. */
	static boolean hasUpsell()
	{
		return "true".equals(GameMidlet.instance.getAppProperty("Glu-Demo-Enabled"));
	}

	/** The last level this build lets the player reach. */
	static int upsellCount()
	{
		if (!hasUpsell())
		{
			// The full build allows level 6.
			return 6;
		}

		String limit = GameMidlet.instance.getAppProperty("Glu-Demo-Game-Limit");

		// A demo without the limit key allows level 0. A value that is not a number throws
		// NumberFormatException.
		return limit == null ? 0 : Integer.parseInt(limit.trim());
	}
}
