import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * The other phone: a second device on BlueCove's emulated radio in this JVM, which hosts or
 * joins the game's service and speaks its link packets.
 */
final class Peer implements Runnable
{
	/**
	 * The same service UUID is used to offer, search for and connect to the game's link.
	 */
	static final String SERVICE = "62f1c3f0ffaf448f8dd56a1666bda34c";

	private final boolean hosting;
	private StreamConnectionNotifier notifier;
	/**
	 * Written on the emulator thread and read by the test through connected().
	 */
	private volatile StreamConnection connection;
	volatile String url;
	DataInputStream in;
	DataOutputStream out;

	private Peer(boolean hosting)
	{
		this.hosting = hosting;
	}

	/** Offers the game's service and waits, on its own device, for the game to join. */
	static Peer host() throws Exception
	{
		Peer peer = new Peer(true);
		// Returns at once, while the emulated device waits in acceptAndOpen.
		EmulatorTestsHelper.runNewEmulatorStack(peer);

		return peer;
	}

	/** Looks for the game's service from its own device and connects when it finds one. */
	static Peer join() throws Exception
	{
		Peer peer = new Peer(false);
		// Waits up to 20 s for the search and the connect.
		EmulatorTestsHelper.runNewEmulatorStack(peer).join(20000);

		return peer;
	}

	public void run()
	{
		try
		{
			if (hosting)
			{
				notifier = (StreamConnectionNotifier)MicroeditionConnector.open("btspp://localhost:" + SERVICE + ";name=Peer");
				open(notifier.acceptAndOpen());
			}

			else
			{
				search();

				if (url != null)
				{
					open((StreamConnection)MicroeditionConnector.open(url));
				}
			}
		}

		catch (Exception e) {}
	}

	/**
	 * An inquiry, then a search for the game's service on each phone found. (selectService
	 * would search from a thread of its own, which is not on this device.)
	 */
	private void search() throws Exception
	{
		final Vector found = new Vector();
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		DiscoveryListener listener = new DiscoveryListener()
		{
			public void deviceDiscovered(RemoteDevice device, DeviceClass type)
			{
				found.addElement(device);
			}

			public void inquiryCompleted(int type)
			{
				synchronized (found)
				{
					found.notifyAll();
				}
			}

			public void servicesDiscovered(int id, ServiceRecord[] records)
			{
				// Only the first record found is used.
				url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			}

			public void serviceSearchCompleted(int id, int code)
			{
				// The end of a service search wakes the same wait as the end of the inquiry.
				inquiryCompleted(code);
			}
		};

		// The lock is held from the start of each search until wait releases it, so a completion
		// can't notify before the wait begins. Each wait is capped at 10 s.
		synchronized (found)
		{
			agent.startInquiry(DiscoveryAgent.GIAC, listener);
			found.wait(10000);

			for (int i = 0; i < found.size() && url == null; i++)
			{
				agent.searchServices(null, new UUID[] { new UUID(SERVICE, false) }, (RemoteDevice)found.elementAt(i), listener);
				found.wait(10000);
			}
		}
	}

	/** Reads the next packet and returns its first long: -1 hello, -2 quit, else a state's time. */
	long next() throws IOException
	{
		long time = in.readLong();

		if (time == -1)
		{
			in.readInt();
		}

		else if (time != -2)
		{
			// Skips the rest of a state packet: clock offset 8, points 2, ball 8 and crab 8 bytes,
			// 26 in all.
			in.skipBytes(26);
		}

		return time;
	}

	private void open(StreamConnection c) throws IOException
	{
		in = c.openDataInputStream();
		out = c.openDataOutputStream();
		// Set last, so connected() turns true only once both streams are open.
		connection = c;
	}

	boolean connected()
	{
		return connection != null;
	}

	void hello(int look) throws IOException
	{
		out.writeLong(-1);
		out.writeInt(look);
		out.flush();
	}

	/** A state packet: time, clock offset, the points, the ball and the peer's crab. */
	void state(int points0, int points1, int[] ball, int[] crab) throws IOException
	{
		out.writeLong(System.currentTimeMillis());
		out.writeLong(0);
		out.writeByte(points0);
		out.writeByte(points1);

		for (int i = 0; i < 4; i++)
		{
			out.writeShort(ball[i]);
		}

		for (int i = 0; i < 4; i++)
		{
			out.writeShort(crab[i]);
		}

		out.flush();
	}

	void quit() throws IOException
	{
		// These are the eight bytes writeLong(-2) sends, the quit marker next() expects.
		out.write(new byte[] { -1, -1, -1, -1, -1, -1, -1, -2 });
		out.flush();
	}

	void close()
	{
		try
		{
			if (notifier != null)
			{
				notifier.close();
			}

			if (connection != null)
			{
				connection.close();
			}
		}

		catch (IOException e) {}
	}
}
