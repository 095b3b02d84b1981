/*
 * Finds nearby Bluetooth devices that offer the game's serial service, lists them, and opens a
 * stream connection either as a client or as a waiting server. All state is static. discover runs
 * the inquiry and the per-device service searches on the calling thread, polling state and
 * searchId while the DiscoveryListener callbacks on the same singleton change them. openConnection
 * or startServer then fills the shared streams that readBytes and writeBytes use, and disconnect
 * cancels any search and closes everything.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothLink implements DiscoveryListener
{
	/**
	 * Single service UUID, used both as the search filter and as the id the server registers
	 * under.
	 */
	private static UUID[] serviceUuids = { new UUID("62f1c3f0ffaf448f8dd56a1666bda34c", false) };
	private static DiscoveryAgent discoveryAgent;
	private static BluetoothLink instance;
	private static RemoteDevice[] foundDevices;
	/**
	 * Id of the running service search, or -1 when none; serviceSearchCompleted clears it, which
	 * ends discover's wait.
	 */
	private static int searchId = -1;
	private static ServiceRecord[] serviceRecords;
	/**
	 * First record from the current device's search, added to serviceRecords only if that search
	 * completes.
	 */
	private static ServiceRecord pendingRecord;
	/**
	 * Phase flag: 0 idle, 4 inquiry running, 5 inquiry done and services being searched, 6
	 * finished or search terminated, 2 inquiry error, 1 inquiry terminated or link closed.
	 */
	public static int state;
	private static int savedDiscoverable;
	private static StreamConnection connection;
	private static StreamConnectionNotifier notifier;
	private static DataInputStream input;
	private static DataOutputStream output;
	private static byte[] buffer = new byte[512];

	public static void discover()
	{
		try
		{
			state = 0;

			if (instance == null)
			{
				instance = new BluetoothLink();
			}

			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			foundDevices = new RemoteDevice[0];
			state = 4;
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, instance);

			// Blocks until inquiryCompleted moves state off 4; only 5 (normal completion)
			// continues, and anything else becomes the exception this method throws.
			while (state == 4)
			{
				sleepBriefly();
			}

			if (state != 5)
			{
				throw new Exception();
			}

			searchId = -1;
			serviceRecords = new ServiceRecord[0];

			// j is not reset per device, so the inner loop lists only the records this device's
			// search added, keeping list entries in the same order and at the same index as
			// serviceRecords.
			for (int i = 0, j = 0; i < foundDevices.length; i++)
			{
				pendingRecord = null;

				try
				{
					// Attribute 256 is requested so the service name comes back with each record. The
					// completion callback waits on the lock until the id is stored.
					synchronized (instance)
					{
						searchId = discoveryAgent.searchServices(new int[] { 256 }, serviceUuids, foundDevices[i], instance);
					}
				}

				catch (BluetoothStateException e)
				{
					searchId = -1;
				}

				catch (Exception e)
				{
					// Any other failure skips this device, unless the search was terminated or
					// disconnect cleared the agent.
					if (state != 6 && discoveryAgent != null)
					{
						continue;
					}

					return;
				}

				while (searchId >= 0 && state == 5)
				{
					sleepBriefly();
				}

				// State 6 comes from a cancelled search and a null agent from disconnect; either
				// ends discovery without an exception.
				if (state == 6 || discoveryAgent == null)
				{
					return;
				}

				if (state != 5)
				{
					throw new Exception();
				}

				while (j < serviceRecords.length)
				{
					RemoteDevice device = serviceRecords[j].getHostDevice();
					String name;

					try
					{
						name = device.getFriendlyName(false);
					}

					catch (IOException e)
					{
						// A null name is still appended, so list positions stay aligned with
						// serviceRecords.
						name = null;
					}

					MenuScreen.appendToList(name);

					if (state == 6 || discoveryAgent == null)
					{
						return;
					}

					if (state != 5)
					{
						throw new Exception();
					}

					j++;
				}
			}

			discoveryAgent = null;
			state = 6;
		}

		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass dc)
	{
		// Only devices whose major device class equals 512 are kept; the scan then drops a device
		// the inquiry reports again.
		if (dc.getMajorDeviceClass() != 512)
		{
			return;
		}

		int i;

		for (i = 0; i < foundDevices.length && foundDevices[i] != device; i++) {}

		if (i < foundDevices.length)
		{
			return;
		}

		RemoteDevice[] copy = new RemoteDevice[foundDevices.length + 1];

		System.arraycopy(foundDevices, 0, copy, 0, foundDevices.length);

		copy[foundDevices.length] = device;
		foundDevices = copy;
	}

	public final void inquiryCompleted(int type)
	{
		if (type == INQUIRY_COMPLETED)
		{
			state = 5;

			return;
		}

		// Any outcome other than normal completion drops the device list, and discover's wait then
		// sees state 2 or 1 and throws.
		foundDevices = null;

		if (type == INQUIRY_ERROR)
		{
			state = 2;
		}

		if (type == INQUIRY_TERMINATED)
		{
			state = 1;
		}
	}

	public final void servicesDiscovered(int transId, ServiceRecord[] records)
	{
		// Only the first record of each search is kept, and it is held until
		// serviceSearchCompleted decides whether to store it.
		pendingRecord = records[0];
	}

	public final synchronized void serviceSearchCompleted(int transId, int respCode)
	{
		// A result for a search whose id was already cleared, for example by disconnect, is
		// ignored.
		if (searchId == -1)
		{
			return;
		}

		if (respCode == SERVICE_SEARCH_TERMINATED)
		{
			// Termination, from cancelSearch or disconnect, sets 6, which makes discover return.
			state = 6;
		}

		if (respCode == SERVICE_SEARCH_COMPLETED && pendingRecord != null)
		{
			ServiceRecord[] copy = new ServiceRecord[serviceRecords.length + 1];

			System.arraycopy(serviceRecords, 0, copy, 0, serviceRecords.length);

			copy[serviceRecords.length] = pendingRecord;
			serviceRecords = copy;
		}

		// Clearing the id releases discover's wait loop.
		searchId = -1;
	}

	/**
	 * i must be a position in the list discover filled, which is also the index into
	 * serviceRecords; an out-of-range i throws.
	 */
	public static void openConnection(int i)
	{
		try
		{
			String url = serviceRecords[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);

			// With no URL in the record, one is built from attribute 4's descriptor list: the
			// entry whose first element is UUID 3 supplies the port as its second element.
			if (url == null)
			{
				ServiceRecord record;
				Enumeration value = (Enumeration)(record = serviceRecords[i]).getAttributeValue(4).getValue();
				UUID uuid = new UUID(3L);

				while (value.hasMoreElements())
				{
					DataElement element;
					Enumeration value2;

					if ((element = (DataElement)(value2 = (Enumeration)((DataElement)value.nextElement()).getValue()).nextElement()).getDataType() != DataElement.UUID || !uuid.equals(element.getValue()))
					{
						continue;
					}

					long port = ((DataElement)value2.nextElement()).getLong();
					url = new StringBuffer().append("btspp://").append(record.getHostDevice().getBluetoothAddress()).append(":").append(port).append(";authenticate=false;encrypt=false;master=false").toString();

					break;
				}
			}

			input = (connection = (StreamConnection)Connector.open(url)).openDataInputStream();
			output = connection.openDataOutputStream();
			// The client side sets gameMode 3, while startServer sets 2; both then ask for screen
			// 43 or 5 depending on hasUpsell.
			ClientState.gameMode = 3;
			GameContext.nextScreen = GameContext.hasUpsell() ? 43 : 5;
		}

		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public static void startServer()
	{
		try
		{
			LocalDevice local = LocalDevice.getLocalDevice();

			// Discoverability is restored once the wait for the first client ends, and the notifier
			// closes so no second client is accepted.
			savedDiscoverable = local.getDiscoverable();

			try
			{
				local.setDiscoverable(DiscoveryAgent.GIAC);
			}

			catch (BluetoothStateException e) {}

			try
			{
				notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + serviceUuids[0] + ";name=CrabVolley;authorize=false;authenticate=false;encrypt=false");
				// Blocks until one client connects; the finally restores discoverability even if
				// opening or accepting fails.
				connection = notifier.acceptAndOpen();
			}

			finally
			{
				try
				{
					local.setDiscoverable(savedDiscoverable);
				}

				catch (BluetoothStateException e) {}
			}

			try
			{
				notifier.close();
			}

			catch (Throwable e) {}

			notifier = null;
			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();
			ClientState.gameMode = 2;
			GameContext.nextScreen = GameContext.hasUpsell() ? 43 : 5;
		}

		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Returns null when nothing is waiting, otherwise everything currently available, read in
	 * 512-byte chunks; for example, 700 available bytes are read as 512 and then 188. The loop
	 * also stops on a read of 0 or less, or once state becomes 1.
	 */
	public static byte[] readBytes()
	{
		try
		{
			if (input.available() <= 0)
			{
				return null;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int count = 1;

			while (count > 0 && state != 1 && input.available() > 0)
			{
				if ((count = input.read(buffer, 0, buffer.length)) > 0)
				{
					baos.write(buffer, 0, count);
				}
			}

			return baos.toByteArray();
		}

		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	public static void writeBytes(byte[] data)
	{
		try
		{
			output.write(data, 0, data.length);
			output.flush();
		}

		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Polling pause for discover's wait loops: it yields, then sleeps 10 ms.
	 */
	private static void sleepBriefly()
	{
		Thread.yield();

		try
		{
			Thread.sleep(10);
		}

		catch (Exception e) {}
	}

	/**
	 * Cancels only during the service phase; the terminated callback then sets state 6 and
	 * discover returns.
	 */
	public static void cancelSearch()
	{
		if (state == 5 && searchId >= 0)
		{
			discoveryAgent.cancelServiceSearch(searchId);
		}
	}

	public static void disconnect()
	{
		// The inquiry or service search is cancelled according to the current phase before the
		// agent is dropped.
		if (discoveryAgent != null)
		{
			if (state == 4)
			{
				discoveryAgent.cancelInquiry(instance);
			}

			if (state == 5 && searchId >= 0)
			{
				discoveryAgent.cancelServiceSearch(searchId);

				searchId = -1;
			}

			// A cleared agent ends a discovery that is still running.
			discoveryAgent = null;
		}

		if (input != null)
		{
			try
			{
				input.close();
			}

			catch (Exception e) {}

			input = null;
		}

		if (output != null)
		{
			try
			{
				output.close();
			}

			catch (Exception e) {}

			output = null;
		}

		if (connection != null)
		{
			try
			{
				connection.close();
			}

			catch (Throwable t) {}

			connection = null;
		}

		if (notifier != null)
		{
			try
			{
				notifier.close();
			}

			catch (Throwable t) {}

			notifier = null;
		}

		// An idle link (0) is marked 1; other states keep their value.
		if (state == 0)
		{
			state = 1;
		}
	}

	// passes checked exceptions on to the caller without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
