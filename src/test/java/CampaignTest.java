/*
 * Walks through the single-player campaign on the emulated phone. Screens are changed by key
 * presses or by writing GameContext.nextScreen. Save bytes are preset in GameContext.saveData, and
 * match fields are read and forced through Phone.getStatic and Phone.setStatic. match() goes
 * straight from the level map into a level, and endPoint() forces how a rally ends. The other test
 * classes reuse these helpers, together with screenState() and points(). Each test starts from
 * Phone.freshSaveAtMenu(0).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CampaignTest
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

	static int screenState()
	{
		return ((Integer)Phone.getStatic("screenState")).intValue();
	}

	static int[] points()
	{
		return (int[])Phone.getStatic("points");
	}

	/** A match at `level` straight from the level map. */
	static void match(int level)
	{
		// saveData[6] is the level the map opens at. Writing 8 into GameContext.key acts as
		// Select, which starts the match on screen 5, and two frames let it settle.
		GameContext.saveData[6] = (byte)level;
		GameContext.nextScreen = 40;
		Phone.until(40);
		GameContext.key = 8;
		Phone.until(5);
		Phone.frames(2);
	}

	/** Ends the running point: the player (crab 1) wins it when `playerWins`. */
	static void endPoint(boolean playerWins)
	{
		// The tests read steerDir -4 as a point for the player's crab 1 and 4 as a point for crab
		// 0. 60 frames give the point time to be scored.
		Phone.setStatic("steerDir", Integer.valueOf(playerWins ? -4 : 4));
		Phone.frames(60);
	}

	@Test
	public void newCampaignRunsFromDifficultyAndStoryOverTheMapToTheFirstGamesTips() throws Exception
	{
		// With firstRun true, the campaign goes through the difficulty list. Down picks the middle
		// entry, which stores 1 in saveData[7]. The first match then shows two tip states, 7 and
		// 8, before play starts (0).
		Phone.setStatic("firstRun", Boolean.TRUE);
		Phone.keys(Phone.SELECT, Phone.SELECT);
		assertArrayEquals(new String[] { "Легко", "Нормально", "Сложно" }, MenuScreen.items);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		Phone.until(45);
		Phone.press(Phone.SELECT);
		Phone.until(40);
		assertEquals(1, GameContext.saveData[7]);
		assertEquals(0, MenuScreen.selectedItem);
		Phone.frames(100);
		Phone.press(Phone.SELECT);
		Phone.until(5);
		assertEquals(0, ClientState.gameMode);
		assertEquals(0, ClientState.difficultyLevel);
		assertEquals(7, screenState());
		Phone.press(Phone.SELECT);
		assertEquals(8, screenState());
		Phone.press(Phone.SELECT);
		assertEquals(0, screenState());
	}

	@Test
	public void continueOpensTheMapAtTheHighestLevelAndNewGameAsksBeforeClearingProgress() throws Exception
	{
		// With saveData[6] at 3, Continue opens the map at item 3 and plays difficultyLevel 3. New
		// game then asks on screen 15: its first choice keeps level 3, and its second resets the
		// level to 0 and shows the difficulty list.
		GameContext.saveData[6] = 3;
		GameContext.nextScreen = 4;
		Phone.until(4);
		Phone.keys(Phone.SELECT, Phone.SELECT);
		assertArrayEquals(new String[] { "Продолжить", "Новая игра" }, MenuScreen.items);
		Phone.press(Phone.SELECT);
		Phone.until(40);
		assertEquals(3, MenuScreen.selectedItem);
		Phone.press(Phone.SELECT);
		Phone.until(5);
		assertEquals(3, ClientState.difficultyLevel);

		GameContext.nextScreen = 4;
		Phone.until(4);
		Phone.keys(Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		Phone.until(15);
		Phone.keys(Phone.SELECT);
		Phone.until(4);
		assertEquals(3, GameContext.saveData[6]);
		Phone.press(Phone.SELECT);
		Phone.until(15);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		Phone.until(4);
		assertEquals(0, GameContext.saveData[6]);
		assertArrayEquals(new String[] { "Легко", "Нормально", "Сложно" }, MenuScreen.items);
	}

	@Test
	public void theMatchScoresPointsAndTheComputerPlaysBack()
	{
		match(0);
		int[] score = points();

		// Up to 1500 frames are run until three points are scored. carStates[0] is the computer's
		// crab, since the player is crab 1. The check passes if that crab left its starting x of
		// 2500 or has scored.
		for (int i = 0; i < 1500 && score[0] + score[1] < 3; i++)
		{
			Phone.frames(1);
		}

		assertTrue(score[0] + score[1] >= 3);
		assertTrue(((int[][])Phone.getStatic("carStates"))[0][0] != 2500 || score[1] > 0);
	}

	@Test
	public void winningALevelShowsTheResultSavesProgressAndOpensTheNextLevelsMap()
	{
		match(2);
		// With the player on 10, the forced point is the eleventh, which ends the match. Screens 6
		// and 11 follow, then the map at level 3, with a non-zero total in slot 8.
		points()[1] = 10;
		endPoint(true);
		assertEquals(6, screenState());
		GameContext.key = 8;
		Phone.frames(1);
		assertEquals(11, screenState());
		GameContext.key = 8;
		Phone.until(40);
		assertEquals(3, GameContext.saveData[6]);
		assertEquals(3, MenuScreen.selectedItem);
		assertTrue(GameContext.valueAt(8) != 0);
	}

	@Test
	public void winningTheLastLevelPlacesTheScoreShowsTheTrophyAndTheTable() throws Exception
	{
		// scoreValue is private, so it is called by reflection to compare with the table.
		java.lang.reflect.Method cornerScore = ClientState.class.getDeclaredMethod("scoreValue");
		cornerScore.setAccessible(true);
		// Table scores are 4 bytes each from slot 32, and their difficulties are single bytes from
		// 52. So place 1 means slot 36 and byte 53, which must hold the campaign difficulty 2. The
		// level is reset to 0 after the last level.
		GameContext.saveData[7] = 2;
		GameContext.storeValue(50000, 32);
		match(6);
		points()[1] = 10;
		endPoint(true);
		GameContext.key = 8;
		Phone.frames(1);
		// the first Select ends the result's blinking, the second goes on
		GameContext.key = 8;
		Phone.frames(1);
		GameContext.key = 8;
		Phone.frames(1);
		assertEquals(9, screenState());
		assertEquals(1, MenuScreen.selectedItem);
		assertEquals(2, GameContext.saveData[53]);
		assertEquals(0, GameContext.saveData[6]);
		// the corner score behind the last screens is the total the table holds at the place
		assertEquals(GameContext.valueAt(36), ((Integer)cornerScore.invoke(null)).intValue());
		GameContext.key = 8;
		Phone.frames(1);
		assertEquals(10, screenState());
		assertEquals(GameContext.valueAt(36), ((Integer)cornerScore.invoke(null)).intValue());
		GameContext.key = 8;
		Phone.until(17);
	}

	@Test
	public void losingShowsGameOverWithPlayAgainAndCancel()
	{
		match(1);
		// Losing the eleventh point with the computer on 10 leads to game over (3). Select replays
		// at screenState 0 with the points cleared. After a second loss, key -7 goes back to the
		// main menu (4).
		points()[0] = 10;
		endPoint(false);
		assertEquals(3, screenState());
		GameContext.key = 8;
		Phone.frames(1);
		assertEquals(0, screenState());
		assertEquals(0, points()[0]);
		points()[0] = 10;
		endPoint(false);
		GameContext.key = -7;
		Phone.until(4);
	}

	@Test
	public void theInGameMenuContinuesTogglesSoundAndAsksBeforeQuitting() throws Exception
	{
		match(0);
		// The right soft key opens the in-game menu at screenState 1. Choosing the sound entry
		// sets saveData[0] to 1 and changes its label. Quit asks at 2, and that question's first
		// choice goes back to the menu, from which Select continues play.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, screenState());
		assertArrayEquals(new String[] { "Продолжить", "Звук: выкл", "Выйти" }, MenuScreen.items);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		assertEquals(1, GameContext.saveData[0]);
		assertEquals("Звук: вкл", MenuScreen.items[1]);
		Phone.keys(Phone.DOWN, Phone.SELECT);
		assertEquals(2, screenState());
		Phone.press(Phone.SELECT);
		assertEquals(1, screenState());
		Phone.press(Phone.SELECT);
		assertEquals(0, screenState());

		// Hiding and showing the canvas pauses into the in-game menu. From there, Up reaches Quit,
		// and the second confirmation choice leads to the main menu.
		Phone.canvas().hideNotify();
		Phone.canvas().showNotify();
		assertEquals(1, screenState());
		Phone.keys(Phone.UP, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		Phone.until(4);
	}

	@Test
	public void theFullBuildShowsNoDemoLabelNoticeOrLimit() throws Exception
	{
		// The full build draws no red (0xFF0000) on screen 2, where the demo test finds some. An
		// hour of elapsedMillis leaves the match running, and the row at menuPage 3, itemIndex 1
		// starts gameMode 1.
		GameContext.nextScreen = 2;
		Phone.until(2);
		Phone.frames(1);
		assertEquals(0, Phone.count(0xFF0000));
		match(6);
		Phone.setStatic("elapsedMillis", Long.valueOf(3600000));
		Phone.frames(2);
		assertEquals(5, GameContext.screen);
		MenuScreen.menuPage = 3;
		MenuScreen.itemIndex = 1;
		GameContext.nextScreen = 4;
		Phone.until(4);
		Phone.press(Phone.SELECT);
		Phone.until(5);
		assertEquals(1, ClientState.gameMode);
	}
}
