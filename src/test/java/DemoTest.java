/*
 * Runs the same game from a descriptor that copies the shipped one and appends demo properties: a
 * two-level limit, a 30 s time limit, and buy and more-games links. Requests to open a link reach
 * the emulator's message listener, and their texts are collected in messages for asked() to poll.
 * Class setup finds red pixels on screen 2 before reaching the menu. The tests cover the buy
 * entry, the notice shown before levels within the limit, and the cases that end the demo at
 * screen 41 and lead to the buy screen 42.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The same jar started with a demo descriptor, which this test writes. */
public class DemoTest
{
	private static final Vector messages = new Vector();

	@BeforeClass
	public static void startDemo() throws Exception
	{
		File jad = File.createTempFile("demo", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		java.nio.file.Files.copy(new File("src/main/jad/crabvolley.jad").toPath(), out);
		out.write(("Glu-Demo-Enabled: true\nGlu-Demo-Game-Limit: 2\nGlu-Demo-Time-Limit: 30\nGlu-Demo-URL: http://localhost/buy\n"
			+ "Glu-Upsell-Enabled: true\nGlu-Upsell-URL: http://localhost/more\n").getBytes("UTF-8"));
		out.close();
		// Every message text is kept, because opening a link shows up only as a message.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				messages.addElement(text);
			}
		});
		Phone.takeOver(jad.getPath());
		Phone.keys(Phone.SELECT, Phone.SELECT);
		Phone.until(2);
		Phone.frames(1);
		assertTrue(Phone.count(0xFF0000) > 0);
		Phone.until(4);
	}

	@Before
	public void freshSaveAtMainMenu()
	{
		Phone.freshSaveAtMenu(0);
	}

	/** Waits for the phone to be asked to open `url`. */
	static void asked(String url) throws InterruptedException
	{
		// Polls for up to 100 × 20 ms, about 2 s. On failure, the collected messages are used as
		// the assertion text.
		for (int i = 0; i < 100 && !messages.toString().contains(url); i++)
		{
			Thread.sleep(20);
		}

		assertTrue(messages.toString(), messages.toString().contains(url));
	}

	@Test
	public void theMenuStartsWithBuyAndPlaysTheDemoAndMoreGamesOpensItsPage() throws Exception
	{
		assertArrayEquals(new String[] { "Купить", "Играть в демо", "Другие игры", "Ваш краб", "Рекорды", "Помощь", "Звук: выкл", "Выход" }, MenuScreen.items);
		// The first entry opens the buy screen 42, where Down, Select asks for the buy link. The
		// more-games page is reached through screen 18.
		Phone.press(Phone.SELECT);
		Phone.until(42);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		asked("http://localhost/buy");

		Phone.until(42);
		Phone.keys(Phone.UP, Phone.SELECT);
		Phone.until(4);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		Phone.until(18);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		asked("http://localhost/more");
	}

	@Test
	public void aCampaignLevelWithinTheLimitShowsTheDemoNoticeFirst() throws Exception
	{
		// The campaign passes through the difficulty choice and the story (45) to the map.
		// Selecting a level within the limit shows notice 43, whose lines give the limits of 2
		// levels and 30 s.
		Phone.keys(Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.SELECT);
		Phone.until(45);
		Phone.press(Phone.SELECT);
		Phone.until(40);
		Phone.press(Phone.SELECT);
		Phone.until(43);
		String[] lines = (String[])Phone.getStatic(MenuScreen.class, "textLines");
		assertEquals("Уровней: 2", lines[1]);
		assertEquals("Время на игру: 30 с", lines[2]);
		Phone.press(Phone.SELECT);
		Phone.until(4);

		match(0);
		assertEquals(0, ClientState.gameMode);
	}

	@Test
	public void aLevelAboveTheLimitSurvivalAndBluetoothEndTheDemoAndOfferToBuy() throws Exception
	{
		// Level 3 is above the limit of 2, so selecting it ends the demo at 41 and then offers to
		// buy at 42. The loop checks that rows 1 and 2 of menuPage 3 also end at 41.
		GameContext.saveData[6] = 3;
		GameContext.nextScreen = 40;
		Phone.until(40);
		Phone.press(Phone.SELECT);
		Phone.until(41);
		Phone.press(Phone.SELECT);
		Phone.until(42);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		asked("http://localhost/buy");

		int[] rows = { 1, 2 };

		for (int i = 0; i < rows.length; i++)
		{
			MenuScreen.menuPage = 3;
			MenuScreen.itemIndex = rows[i];
			GameContext.nextScreen = 4;
			Phone.until(4);
			Phone.press(Phone.SELECT);
			Phone.until(41);
		}
	}

	/** A campaign match at `level` through the map and the demo notice. */
	static void match(int level) throws InterruptedException
	{
		// Unlike CampaignTest.match, Select on the map first shows notice 43, and Down, Select
		// there starts the match.
		GameContext.saveData[6] = (byte)level;
		GameContext.nextScreen = 40;
		Phone.until(40);
		Phone.press(Phone.SELECT);
		Phone.until(43);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		Phone.until(5);
		Phone.frames(2);
	}

	@Test
	public void theTimeLimitAndAWinPastTheLevelLimitEndTheDemo() throws Exception
	{
		match(1);
		// 30000 ms reaches the 30 s limit and ends the demo. Winning level 2, which is past the
		// limit, also ends it and clears saveData[6] to 0.
		Phone.setStatic("elapsedMillis", Long.valueOf(30000));
		Phone.until(41);

		match(2);
		CampaignTest.points()[1] = 10;
		CampaignTest.endPoint(true);
		GameContext.key = 8;
		Phone.frames(1);
		GameContext.key = 8;
		Phone.until(41);
		assertEquals(0, GameContext.saveData[6]);
	}
}
