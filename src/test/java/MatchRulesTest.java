/*
 * Checks the match rules by placing the ball and crabs directly. ball() writes the ball's position
 * and speed, both crabs' ground x at y 525, and a countdown of 2000. Frames then run, and the
 * tests read back the ball, steerDir, points and hint fields. The tests treat steerDir as a
 * per-side touch count, with -4 and 4 ending the point. Each test starts from a fresh save at menu
 * 0 and enters a match through CampaignTest.match.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a match rests on: touches, landing side, net, walls, the first to 11, scoring. */
public class MatchRulesTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Phone.takeOver();
		Phone.toMainMenu();
	}

	@Before
	public void freshSave()
	{
		Phone.freshSaveAtMenu(0);
	}

	static void match(int level)
	{
		CampaignTest.match(level);
	}

	/** Puts the ball at (x, y) with speed (vx, vy) and the crabs on the ground at x0 and x1. */
	static void ball(int x, int y, int vx, int vy, int x0, int x1)
	{
		// accelRate is used as the horizontal speed and velocity as the vertical one. The net test
		// checks posX against 5000.
		Phone.setStatic("posX", Integer.valueOf(x));
		Phone.setStatic("posY", Integer.valueOf(y));
		Phone.setStatic("accelRate", Integer.valueOf(vx));
		Phone.setStatic("velocity", Integer.valueOf(vy));
		Phone.setStatic("carStates", new int[][] { { x0, 525, 0, 0 }, { x1, 525, 0, 0 } });
		Phone.setStatic("countdown", Integer.valueOf(2000));
	}

	static int get(String name)
	{
		return ((Integer)Phone.getStatic(name)).intValue();
	}

	static int[] points()
	{
		return CampaignTest.points();
	}

	/** Runs frames until a point is scored, at most 4 s. */
	static void untilPoint()
	{
		// Stops at the first point scored, or after 100 frames.
		for (int i = 0; i < 100 && points()[0] + points()[1] == 0; i++)
		{
			Phone.frames(1);
		}
	}

	@Test
	public void aFourthTouchBySideLosesThePointAndAThirdDoesNot()
	{
		match(0);
		// The ball falls on crab 1 at x 7500 with steerDir at 2. The touch makes it 3 and scores
		// no point, and the loop stops once velocity turns positive. Starting again from 3, the
		// fourth touch gives points[0] one point.
		ball(7500, 2500, 0, 0, 2500, 7500);
		Phone.setStatic("steerDir", Integer.valueOf(2));

		while (get("velocity") <= 0)
		{
			Phone.frames(1);
		}

		assertEquals(3, get("steerDir"));
		assertArrayEquals(new int[] { 0, 0 }, points());

		ball(7500, 2500, 0, 0, 2500, 7500);
		Phone.setStatic("steerDir", Integer.valueOf(3));
		untilPoint();
		assertArrayEquals(new int[] { 1, 0 }, points());
	}

	@Test
	public void theBallLandingOnASidesHalfGivesThePointToTheOther()
	{
		match(0);
		// A ball at x 9000 that no crab reaches lands on crab 1's half and scores for points[0]. A
		// fast ball falling at x 900, away from crab 0 at 4300, scores for points[1].
		ball(9000, 1500, 0, 0, 2500, 7500);
		untilPoint();
		assertArrayEquals(new int[] { 1, 0 }, points());

		match(0);
		ball(900, 600, 0, -6000, 4300, 7500);
		untilPoint();
		assertArrayEquals(new int[] { 0, 1 }, points());
	}

	@Test
	public void theNetStopsALowBallButNotAHighOneAndTheWallsBounce()
	{
		match(0);
		// At y 1200 the ball meets the net and turns back (accelRate < 0, posX < 5000). At y 3500
		// it clears the net. Near x 9200 the wall reverses it and keeps posX at most 9500.
		ball(4000, 1200, 6000, 4000, 1000, 9000);
		Phone.frames(8);
		assertTrue(get("accelRate") < 0);
		assertTrue(get("posX") < 5000);

		ball(4000, 3500, 6000, 0, 1000, 9000);
		Phone.frames(8);
		assertTrue(get("posX") > 5000);

		ball(9200, 3000, 6000, 0, 1000, 7000);
		Phone.frames(4);
		assertTrue(get("accelRate") < 0);
		assertTrue(get("posX") <= 9500);
	}

	@Test
	public void theRaceGoesOnBelowElevenAndEndsAtEleven()
	{
		match(0);
		// From 9, a point gives 10, play goes on and the countdown is reset to 2000. The eleventh
		// point ends the match at result screen 6.
		points()[1] = 9;
		CampaignTest.endPoint(true);
		assertEquals(10, points()[1]);
		assertEquals(0, CampaignTest.screenState());
		assertEquals(2000, get("countdown"));

		CampaignTest.endPoint(true);
		assertEquals(6, CampaignTest.screenState());
	}

	@Test
	public void theComputerReturnsTheBallAtEveryDifficulty()
	{
		for (int level = 0; level <= 6; level++)
		{
			match(level);
			int touches = 0;

			// the player stands still: the serve falls on its crab, and the computer plays back
			for (int i = 0, before = 0; i < 1500 && touches == 0; i++)
			{
				Phone.frames(1);
				int steerDir = get("steerDir");
				touches += steerDir < before && steerDir < 0 && steerDir > -4 ? 1 : 0;
				before = steerDir;
			}

			assertTrue("level " + level, touches > 0);
		}
	}

	@Test
	public void pointsInARowAndSingleTouchPointsShowTheirHints()
	{
		match(0);
		CampaignTest.endPoint(true);
		// After one point for the player, hintKind 1 and steerDir -4 score a second point on a
		// single touch, which shows that hint with 2 in consecutiveHits. Sixty frames later, a
		// third point shows the three-in-a-row hint.
		Phone.setStatic("countdown", Integer.valueOf(2000));
		Phone.setStatic("hintKind", Integer.valueOf(1));
		Phone.setStatic("steerDir", Integer.valueOf(-4));
		Phone.frames(1);
		assertEquals(2, get("consecutiveHits"));
		assertEquals("Очко с одного касания!", Phone.getStatic("hintText"));
		Phone.frames(60);
		Phone.setStatic("steerDir", Integer.valueOf(-4));
		Phone.frames(1);
		assertEquals("3 очка подряд!", Phone.getStatic("hintText"));
	}

	@Test
	public void theCampaignScoreCountsPointsDifficultyTimeAndBonuses()
	{
		// An 11:3 win at difficulty 1 after 50000 ms with 2 bonus hits, starting from 1000 in slot
		// 8, must leave 1000 + 16000 − 500 + 200 = 16700.
		GameContext.saveData[7] = 1;
		match(2);
		GameContext.storeValue(1000, 8);
		points()[0] = 3;
		points()[1] = 10;
		Phone.setStatic("steerDir", Integer.valueOf(-4));
		Phone.setStatic("elapsedMillis", Long.valueOf(50000));
		Phone.setStatic("bonusHits", Integer.valueOf(2));
		Phone.frames(60);
		GameContext.key = 8;
		Phone.frames(1);
		GameContext.key = 8;
		Phone.frames(1);
		assertEquals(1000 + 8 * 2000 - 500 + 200, GameContext.valueAt(8));
	}

	@Test
	public void aHighScoreGoesBelowAnEqualOneAndTakesItsDifficultyAlong()
	{
		// Scores are 4 bytes from slot 32, with difficulty bytes from 52. A win at level 6 with no
		// elapsed time must add 11000 below the equal entry, at place 2. That moves 5000 and its
		// difficulty 1 down one place and writes difficulty 0 at byte 54.
		int[] table = { 20000, 11000, 5000, 0, 0 };

		for (int i = 0; i < 5; i++)
		{
			GameContext.storeValue(table[i], 32 + 4 * i);
		}

		GameContext.saveData[52] = 2;
		GameContext.saveData[53] = 2;
		GameContext.saveData[54] = 1;
		match(6);
		points()[1] = 10;
		Phone.setStatic("steerDir", Integer.valueOf(-4));
		Phone.setStatic("elapsedMillis", Long.valueOf(0));
		Phone.frames(60);

		for (int i = 0; i < 3; i++)
		{
			GameContext.key = 8;
			Phone.frames(1);
		}

		assertEquals(2, MenuScreen.selectedItem);
		int[] expected = { 20000, 11000, 11000, 5000, 0 };

		for (int i = 0; i < 5; i++)
		{
			assertEquals(expected[i], GameContext.valueAt(32 + 4 * i));
		}

		assertArrayEquals(new byte[] { 2, 2, 0, 1, 0 }, new byte[] { GameContext.saveData[52], GameContext.saveData[53], GameContext.saveData[54], GameContext.saveData[55], GameContext.saveData[56] });
	}

	@Test
	public void aBonusCreatureHitByTheBallCountsAndLeavesItsHazard()
	{
		match(0);
		// Track data from table 20 is installed, and the creature starts at (7000, 3000) with
		// bonusState[2] at the first threshold, 150. The ball is placed so that one frame reaches
		// the creature. The hit then counts, moves bonusState[2] to at least the next threshold,
		// 158, and leaves a hazard.
		Phone.setStatic("trackIds", new int[] { 20, 21, 22 });
		Phone.setStatic("trackThresholds", new int[] { 150, 158, 164 });
		Phone.setStatic("trackData", GameContext.loadBytes(20));
		Phone.setStatic("bonusState", new int[] { 7000, 3000, 150, 1 });
		Phone.setStatic("bonusHits", Integer.valueOf(0));
		ball(6659, 2830, 0, 0, 2500, 9000);
		Phone.frames(1);
		assertEquals(1, get("bonusHits"));
		assertTrue(((int[])Phone.getStatic("bonusState"))[2] >= 158);
		assertTrue(Phone.getStatic("hazardState") != null);
	}
}
