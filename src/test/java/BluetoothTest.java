/*
 * Plays link games against a second device on BlueCove's emulated radio, run in-process. Class
 * setup starts the emulator server, makes this thread's stack the default for new threads, and
 * brings the game to its main menu once. Each test starts from Phone.freshSaveAtMenu(6) and ends
 * by dropping the game's link and closing the peer. Frames run in real time with 20 ms pauses
 * because the game's discovery and connection work runs on other threads. joined() and started()
 * are chained to reach a running match, and the match tests then read and write the packet stream
 * through the peer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/** Link play against a second device on BlueCove's emulated radio, in this JVM. */
public class BluetoothTest
{
	private Peer peer;

	@BeforeClass
	public static void startRadioAndGame() throws Exception
	{
		// The in-process server starts first, so that radioOn has an emulated radio to attach this
		// thread's device to.
		EmulatorTestsHelper.startInProcessServer();
		radioOn();
		Phone.takeOver();
		Phone.toMainMenu();
	}

	/** The game's device; its own threads (discovery, the host's accept) use it too. */
	static void radioOn() throws Exception
	{
		EmulatorTestsHelper.useThreadLocalEmulator();
		// The game starts threads of its own that have no stack of their own; making this thread's
		// stack the default gives them the same emulated device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	@Before
	public void bluetoothPage()
	{
		// Tests that reconnect call this again partway through, to return to the same starting
		// point.
		Phone.freshSaveAtMenu(6);
	}

	@After
	public void hangUp()
	{
		// The game's link is dropped first. peer stays null in the tests that never open one, such
		// as the search-cancel and radio-failure tests.
		BluetoothLink.disconnect();

		if (peer != null)
		{
			peer.close();
		}
	}

	/** Runs frames in real time, 20 ms each, until the game shows `screen` (at most 20 s). */
	static void live(int screen) throws InterruptedException
	{
		// The loop also keeps going while nextScreen is non-negative, since a pending change means
		// the shown screen is about to be replaced. 1000 frames of at least 20 ms cap the wait
		// near 20 s, and the assertion then reports the screen actually reached.
		for (int i = 0; i < 1000 && (GameContext.screen != screen || GameContext.nextScreen >= 0); i++)
		{
			Phone.frames(1);
			Thread.sleep(20);
		}

		assertEquals(screen, GameContext.screen);
	}

	static void realTime(long millis) throws InterruptedException
	{
		// Because the sleep is in the update part of the loop, a frame runs before the first
		// pause, and frames continue until the wall-clock deadline passes. For example,
		// realTime(500) gives about 25 frames.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			Phone.frames(1);
		}
	}

	/** Runs frames in real time until `done` holds, at most 10 s. */
	static void eventually(Callable<Boolean> done) throws Exception
	{
		// This returns silently on timeout after 500 slices of 20 ms, so callers assert the same
		// condition again afterwards.
		for (int i = 0; i < 500 && !done.call().booleanValue(); i++)
		{
			realTime(20);
		}
	}

	/** The peer hosts, the game joins it through the device list. */
	private void joined() throws Exception
	{
		// The peer's service has to be advertising before Down, Select starts the game's search
		// (screen 32), or discovery cannot find it.
		peer = Peer.host();
		Phone.keys(Phone.DOWN, Phone.SELECT);
		Phone.until(32);

		// Real time has to pass until BluetoothLink.state reaches 6. One more frame then lets the
		// menu take up the result before exactly one emulated device is expected in the list.
		for (int i = 0; i < 1000 && BluetoothLink.state != 6; i++)
		{
			realTime(20);
		}

		Phone.frames(1);
		assertEquals(1, MenuScreen.items.length);
		assertTrue(MenuScreen.items[0].startsWith("EmuDevice"));
		Phone.press(Phone.SELECT);
		live(5);
	}

	/** The hellos cross, and the host's first state packet starts the match. */
	private void started() throws Exception
	{
		// The peer's hello carries 77, which the game stores in crabLooks[1]. The game's own hello
		// then arrives as a long -1 followed by its valueAt(1) look value.
		peer.hello(77);
		eventually(() -> ((int[])Phone.getStatic("crabLooks"))[1] == 77);
		assertEquals(77, ((int[])Phone.getStatic("crabLooks"))[1]);
		assertEquals(-1, peer.in.readLong());
		assertEquals(GameContext.valueAt(1), peer.in.readInt());
		// With both point counts at 0, the host's first state packet moves the game into
		// screenState 0.
		peer.state(0, 0, new int[] { 7500, 2000, 0, 0 }, new int[] { 7500, 525, 0, 0 });
		eventually(() -> CampaignTest.screenState() == 0);
		assertEquals(0, CampaignTest.screenState());
	}

	@Test
	public void hostWaitsForAPhoneToJoinAndCancelClosesTheService() throws Exception
	{
		// Selecting the first entry hosts (screen 31). Half a second of real time lets the service
		// start before the peer joins. gameMode 2 here, against 3 in the join test, tells the
		// hosting side from the joining one.
		Phone.press(Phone.SELECT);
		Phone.until(31);
		realTime(500);
		peer = Peer.join();
		assertTrue(peer.connected());
		live(5);
		assertEquals(2, ClientState.gameMode);
		assertEquals(4, CampaignTest.screenState());
		assertEquals(-1, ((int[])Phone.getStatic("crabLooks"))[0]);
		peer.close();

		// Hosting again and cancelling with the right soft key returns to screen 4. A later join
		// then finds no URL, which shows the service was closed.
		bluetoothPage();
		Phone.press(Phone.SELECT);
		Phone.until(31);
		realTime(500);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(4);
		assertNull(Peer.join().url);
	}

	@Test
	public void joinListsThePhonesOfferingTheGameAndConnects() throws Exception
	{
		joined();
		assertEquals(3, ClientState.gameMode);
		assertTrue(peer.connected());
		assertEquals(4, CampaignTest.screenState());
	}

	@Test
	public void cancelStopsTheSearchAndASearchWithoutPhonesSaysSo() throws Exception
	{
		// Cancelling a running search leads to screen 34. After that is dismissed, a new search
		// with no peer hosting must reach screen 34 by itself.
		Phone.keys(Phone.DOWN, Phone.SELECT);
		Phone.until(32);
		realTime(100);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.until(34);
		Phone.press(Phone.SELECT);
		Phone.until(4);
		realTime(1000);
		bluetoothPage();
		Phone.keys(Phone.DOWN, Phone.SELECT);
		live(34);
	}

	/** OK on "no players found" while a phone's service search runs: no phone is searched after it. */
	@Test
	public void leavingDuringAServiceSearchEndsTheDiscovery() throws Exception
	{
		peer = Peer.host();
		// With two hosts, discovery has more than one device whose services it searches, so a
		// service search can still be running when OK is pressed.
		Peer second = Peer.host();

		try
		{
			Phone.keys(Phone.DOWN, Phone.SELECT);
			Phone.until(32);
			realTime(100);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.until(34);
			// State 5 with a non-negative searchId means a service search is running when OK is
			// pressed. The record count taken right after must not grow during the next second.
			eventually(() -> BluetoothLink.state == 5 && ((Integer)Phone.getStatic(BluetoothLink.class, "searchId")).intValue() >= 0);
			Phone.press(Phone.SELECT);
			int found = ((Object[])Phone.getStatic(BluetoothLink.class, "serviceRecords")).length;
			realTime(1000);
			assertEquals(found, ((Object[])Phone.getStatic(BluetoothLink.class, "serviceRecords")).length);
		}

		finally
		{
			second.close();
		}
	}

	@Test
	public void theMatchStartsOnTheHelloAndThePeersPointCountsGiveThePoints() throws Exception
	{
		joined();
		started();
		// The peer's point counts set the game's points. A count of 1 makes points[0] equal 1. A
		// count of 11 ends the match, with the game-over title and the 11:0 win line.
		peer.state(1, 0, new int[] { 7500, 2000, 0, 0 }, new int[] { 7500, 525, 0, 0 });
		eventually(() -> CampaignTest.points()[0] == 1);
		assertEquals(1, CampaignTest.points()[0]);
		peer.state(11, 0, new int[] { 7500, 2000, 0, 0 }, new int[] { 7500, 525, 0, 0 });

		// The final count is sent again every 30 ms, up to 200 times, until the game reaches
		// screenState 3.
		for (int i = 0; i < 200 && CampaignTest.screenState() != 3; i++)
		{
			peer.state(11, 0, new int[] { 7500, 2000, 0, 0 }, new int[] { 7500, 525, 0, 0 });
			realTime(30);
		}

		assertEquals(3, CampaignTest.screenState());
		String[] lines = (String[])Phone.getStatic(MenuScreen.class, "textLines");
		assertEquals("Игра окончена", lines[0]);
		assertEquals("Вы выиграли 11:0", lines[2]);
	}

	@Test
	public void theGameSendsItsStateIn34BytePackets() throws Exception
	{
		joined();
		started();
		realTime(300);
		int[][] crabs = (int[][])Phone.getStatic("carStates");

		// Packets starting with -1 are hellos and are skipped together with their int. A state
		// packet is 8 + 8 + 1 + 1 + 8 + 2 + 2 + 4 = 34 bytes. Its fields are a time close to the
		// local clock, a long, two zero point bytes, 8 skipped bytes, then the crab's x and y,
		// which must match carStates[0].
		for (long time = peer.in.readLong(); ; time = peer.in.readLong())
		{
			if (time == -1)
			{
				peer.in.readInt();
				continue;
			}

			// time, clock offset, two point bytes, the ball and the crab as four shorts each
			assertTrue(Math.abs(time - System.currentTimeMillis()) < 2000);
			peer.in.readLong();
			assertEquals(0, peer.in.readByte());
			assertEquals(0, peer.in.readByte());
			peer.in.skipBytes(8);
			assertEquals(crabs[0][0], peer.in.readShort());
			assertEquals(crabs[0][1], peer.in.readShort());
			peer.in.skipBytes(4);
			break;
		}
	}

	@Test
	public void quittingSendsTheMarkerAndTheOtherSideShowsConnectionClosed() throws Exception
	{
		joined();
		started();
		// The right soft key opens the in-game menu, and the keys then choose quit and confirm it.
		// The peer reads packets until next() gives the -2 marker.
		Phone.keys(Phone.RIGHT_SOFT, Phone.UP, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		Phone.until(4);
		while (peer.next() != -2) {}

		peer.close();
		bluetoothPage();
		joined();
		started();
		// In the other direction, the peer quits, and the game must show screenState 5 with the
		// closed-connection text as its last line.
		peer.quit();
		eventually(() -> CampaignTest.screenState() == 5);
		assertEquals(5, CampaignTest.screenState());
		String[] lines = (String[])Phone.getStatic(MenuScreen.class, "textLines");
		assertEquals("Соединение закрыто", lines[lines.length - 1]);
	}

	@Test
	public void aLinkSilentForOneAndAHalfSecondsShowsTheLostConnection() throws Exception
	{
		joined();
		started();
		// The peer sends nothing after the start, so live waits, for up to 20 s of frames, for the
		// lost-connection screen 35.
		live(35);
	}

	@Test
	public void aFailedRadioShowsTheErrorScreen() throws Exception
	{
		// With this thread's stack shut down, the search must lead to error screen 33. The finally
		// block brings the radio back for later tests.
		BlueCoveImpl.shutdownThreadBluetoothStack();

		try
		{
			Phone.keys(Phone.DOWN, Phone.SELECT);
			live(33);
		}

		finally
		{
			radioOn();
		}
	}
}
