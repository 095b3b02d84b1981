/*
 * Drives the game's menus through Phone on a single started game. startGame takes over the game
 * thread once and reaches the main menu. Before each test, freshSaveAtMainMenu zeroes the saved
 * bytes and returns to menu page 0. Each test then presses keys, runs frames until a numbered
 * screen shows, and checks menu items, saved values or ClientState statics read by reflection. The
 * tests share the game's statics, so each relies on that reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Survival, high scores, the look editor, help, sound, exit and the saved bytes. */
public class MenusTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.takeOver();
		Phone.toMainMenu();
	}

	@Before
	public void freshSaveAtMainMenu()
	{
		Phone.freshSaveAtMenu(0);
	}

	/**
	 * Reads one high-score table: the five values at slot, slot + 4, … slot + 16. For slot 12
	 * these are 12, 16, 20, 24 and 28.
	 */
	static int[] scores(int slot)
	{
		int[] rows = new int[5];

		for (int i = 0; i < 5; i++)
		{
			rows[i] = GameContext.valueAt(slot + 4 * i);
		}

		return rows;
	}

	@Test
	public void survivalLastsSixLostPointsAndPlacesItsScore() throws Exception
	{
		// Seeds the slot-12 table with a top score of 5000, so the new survival score must rank
		// below it.
		GameContext.storeValue(5000, 12);
		GameContext.saveData[52] = 2;
		Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT);
		Phone.until(5);
		assertEquals(1, ClientState.gameMode);
		assertArrayEquals(GameContext.loadTable(16), (int[])Phone.getStatic("levelData"));
		Phone.frames(2);

		// Five lost points leave the match running at screen state 0; the sixth, below, ends it at
		// state 3.
		for (int i = 0; i < 5; i++)
		{
			CampaignTest.endPoint(false);
		}

		assertEquals(0, CampaignTest.screenState());
		// Fixes the points, bonusHits and elapsedMillis before the last point, so the final score
		// is known.
		CampaignTest.points()[1] = 3;
		Phone.setStatic("bonusHits", Integer.valueOf(1));
		Phone.setStatic("elapsedMillis", Long.valueOf(20000));
		CampaignTest.endPoint(false);
		assertEquals(3, CampaignTest.screenState());
		// The new entry is 3000 - 200 + 100 = 2900, placed under the seeded 5000, with the other
		// rows still zero.
		assertArrayEquals(new int[] { 5000, 3000 - 200 + 100, 0, 0, 0 }, scores(12));
		assertEquals(2, GameContext.saveData[52]);
		assertEquals(0, GameContext.saveData[53]);
		// SELECT on the result starts over: screen state 0 and both points zero.
		Phone.press(Phone.SELECT);
		assertEquals(0, CampaignTest.screenState());
		assertArrayEquals(new int[] { 0, 0 }, CampaignTest.points());
	}

	@Test
	public void bothHighScoreTablesOpenFromTheMenuAndSelectReturns() throws Exception
	{
		GameContext.storeValue(7000, 32);
		GameContext.saveData[52] = 2;
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertArrayEquals(new String[] { "Кампания", "Выживание" }, MenuScreen.items);
		// The first table is screen 17 and the second is screen 16; SELECT on either returns to
		// screen 4.
		Phone.press(Phone.SELECT);
		Phone.until(17);
		Phone.frames(2);
		Phone.press(Phone.SELECT);
		Phone.until(4);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		Phone.until(16);
		Phone.press(Phone.SELECT);
		Phone.until(4);
	}

	@Test
	public void theLookEditorStepsEachDigitWithinItsRadixAndTheMatchWearsTheLook() throws Exception
	{
		// colour 1, shell row 2, shell column 0, claws 6
		GameContext.storeValue(1 + 4 * 2 + 48 * 6, 1);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		Phone.until(39);
		assertArrayEquals(new String[] { "Цвет", "Панцирь", "Узор", "Клешни" }, MenuScreen.items);
		Phone.keys(Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		// Each SELECT steps one digit of the stored look, 1 + 8 + 288 = 297. Colour goes 1 to 2,
		// shell row 2 wraps to 0, shell column goes 0 to 1 and claws 6 wraps to 0, giving 2 + 12 =
		// 14.
		assertEquals(2 + 4 * 0 + 12 * 1 + 48 * 0, GameContext.valueAt(1));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(4);
		// The match copies the saved look into crabLooks[1].
		CampaignTest.match(0);
		assertEquals(2 + 12, ((int[])Phone.getStatic("crabLooks"))[1]);
	}

	@Test
	public void helpPagesReturnToTheHelpPageAndBackReturnsToTheMainMenu() throws Exception
	{
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertArrayEquals(new String[] { "Как играть", "Управление", "Об игре", "Авторы" }, MenuScreen.items);
		// Screen numbers of the help entries, in item order. After each one, SELECT returns to
		// menu page 1 and DOWN moves to the next entry.
		int[] screens = { 7, 8, 10, 11 };

		for (int i = 0; i < screens.length; i++)
		{
			Phone.press(Phone.SELECT);
			Phone.until(screens[i]);

			if (screens[i] == 10)
			{
				assertEquals("Версия 1.1.14", ((String[])Phone.getStatic(MenuScreen.class, "textLines"))[1]);
			}

			Phone.press(Phone.SELECT);
			Phone.until(4);
			assertEquals(1, MenuScreen.menuPage);
			Phone.press(Phone.DOWN);
		}

		// Back from the help page lands on main page 0 at item 3, the entry that opened it.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, MenuScreen.menuPage);
		assertEquals(3, MenuScreen.itemIndex);
	}

	@Test
	public void backWalksUpToTheEntryThatOpenedThePage() throws Exception
	{
		// Two SELECTs go from page 0 to page 3 to page 5. Each back climbs one page with index 0,
		// and back on page 0 opens screen 14, as the exit entry does.
		Phone.keys(Phone.SELECT, Phone.SELECT);
		assertEquals(5, MenuScreen.menuPage);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, MenuScreen.menuPage);
		assertEquals(0, MenuScreen.itemIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, MenuScreen.menuPage);
		assertEquals(0, MenuScreen.itemIndex);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(14);
	}

	@Test
	public void theSoundEntryTogglesAndIsAppliedAtOnce() throws Exception
	{
		// The zeroed saveData[0] reads as sound off.
		assertEquals("Звук: выкл", MenuScreen.items[4]);
		Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
		assertEquals(1, GameContext.saveData[0]);
		assertEquals("Звук: вкл", MenuScreen.items[4]);
		Phone.press(Phone.SELECT);
		assertEquals(0, GameContext.saveData[0]);
		assertEquals("Звук: выкл", MenuScreen.items[4]);
		assertEquals(null, Phone.getStatic(GameContext.class, "player"));
	}

	@Test
	public void exitAsksThenSavesEverythingAndEndsTheGame() throws Exception
	{
		// UP wraps to the exit entry. SELECT on the question's first item returns to the menu
		// without ending the game.
		Phone.keys(Phone.UP, Phone.SELECT);
		Phone.until(14);
		Phone.press(Phone.SELECT);
		Phone.until(4);
		assertTrue(!GameMidlet.terminated);

		// A known byte pattern, i * 7 + 1 wrapped to a byte, so the reload can be compared byte
		// for byte.
		byte[] saved = new byte[GameContext.saveData.length];

		for (int i = 0; i < saved.length; i++)
		{
			saved[i] = (byte)(i * 7 + 1);
		}

		GameContext.saveData = (byte[])saved.clone();
		Phone.press(Phone.SELECT);
		Phone.until(14);
		// The second item confirms: the game saves and sets terminated.
		Phone.keys(Phone.DOWN, Phone.SELECT);
		assertTrue(GameMidlet.terminated);
		// Clears terminated and saveData, so init must read back the bytes that exit wrote.
		GameMidlet.terminated = false;
		GameContext.saveData = null;
		GameContext.init();
		assertArrayEquals(saved, GameContext.saveData);
	}
}
