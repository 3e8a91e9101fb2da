/*
 * Runs as a bound Android service that holds the Bluetooth adapter, runs an LE scan filtered on
 * SCANNING_UUID and keeps one Peripheral per device address found, in discovery order. Calls from
 * the game look a pen up by its recordedName() and then either start a connection or send the pen
 * a command. The GATT events come back through one shared callback, which finds the Peripheral by
 * device address and drives discovery. After STATE_CONNECTED the services are discovered, then the
 * characteristics one at a time, each descriptor write moving to the next until descriptorWritten
 * reports the last. initialize must run first, since the other methods use the adapter and
 * activity it stores.
 */
package com.brirelia.oid;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Service that owns the Bluetooth adapter, scans for pens, keeps one Peripheral per pen found and
 * hands every GATT event to the Peripheral method named for it. Its reports reach Unity through
 * UnityMessenger.
 */
public class BluetoothCentralManager extends Service
{
	/**
	 * Request code sent with ACTION_REQUEST_ENABLE; SetUpTest checks that this exact code goes out
	 * with the request.
	 */
	public static final int REQUEST_ENABLE_BT = 1;

	// Seconds a connection attempt may take before the pen is reported timed out
	public static final float CONNECTION_TIMEOUT = 5.0f;

	/**
	 * Handed out by onBind so that code in the same process can call this service instance
	 * directly through getService.
	 */
	public class LocalBinder extends Binder
	{
		BluetoothCentralManager getService()
		{
			return BluetoothCentralManager.this;
		}
	}

	/**
	 * One binder for the service's lifetime, so every bind returns the same object and reaches the
	 * same instance.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * Set by initialize and used only to start the enable request, so testBTEnabled needs
	 * initialize to have run first.
	 */
	private Activity activity;
	private BluetoothAdapter adapter;

	// Pens found by the scan, by device address; Unity reaches them by their recordedName()
	private final Map<String, Peripheral> peripherals = new LinkedHashMap<>();
	// Addresses of the pens that a connection was asked for
	private final Set<String> connectionRequested = new HashSet<>();
	// Pens whose disconnection is being handled, so a callback from inside it is not handled twice
	private final Set<Peripheral> disconnecting = new HashSet<>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	/**
	 * Stores the activity, looks up the adapter and reports its state at once; a second call
	 * replaces both and reports again.
	 */
	public void initialize(Activity activity)
	{
		this.activity = activity;

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// With no BluetoothManager the adapter stays null, which testBTEnabled reports as
		// unsupported and scanner() treats as "cannot scan".
		adapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();

		testBTEnabled();
	}

	/**
	 * Three outcomes: no adapter sends only bluetoothUnsupported, with no managerStateChanged
	 * (SetUpTest checks this); adapter on sends PoweredOn; adapter off sends PoweredOff and then
	 * asks the user to turn Bluetooth on.
	 */
	public void testBTEnabled()
	{
		if (adapter == null)
		{
			UnityMessenger.bluetoothUnsupported();
		}
		else if (!reportAdapterState())
		{
			activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	// The user answered the request to turn Bluetooth on
	public void setBTEnabled()
	{
		// Reads the adapter again rather than trusting the user's answer, so a refusal reports
		// PoweredOff and does not ask a second time; this needs a non-null adapter.
		reportAdapterState();
	}

	/**
	 * Sends exactly one managerStateChanged and returns the same flag, so that testBTEnabled can
	 * decide whether to ask.
	 */
	private boolean reportAdapterState()
	{
		boolean enabled = adapter.isEnabled();

		UnityMessenger.managerStateChanged(enabled ? "managerState_PoweredOn" : "managerState_PoweredOff");
		return enabled;
	}

	/**
	 * Combines all known pens into one state, and Paired outranks Connected. For pens [linked,
	 * paired], the first sets Connected and the second sets Paired and ends the loop. With no
	 * pens, or none linked, the result is Disconnected.
	 */
	public void reportConnectionState()
	{
		String connState = "connectionState_Disconnected";

		for (Peripheral peripheral : peripherals.values())
		{
			if (peripheral.paired())
			{
				connState = "connectionState_Paired";
				break;
			}
			else if (peripheral.isLinked())
			{
				connState = "connectionState_Connected";
			}
		}

		UnityMessenger.connectionStatusChanged(connState);
	}

	/********** Scanning **********/

	private final ScanCallback scanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			String address = result.getDevice().getAddress();

			// Only the first result for an address creates a Peripheral and sends deviceFound;
			// repeated advertisements from the same pen are ignored, as the test that scans each
			// pen once expects.
			if (!peripherals.containsKey(address))
			{
				Peripheral peripheral = new Peripheral(result.getDevice());
				peripherals.put(address, peripheral);

				UnityMessenger.deviceFound(peripheral.recordedName());
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			UnityMessenger.errorMessage("Scan failed " + errorCode);
		}
	};

	/**
	 * Returns null when there is no adapter or it gives no scanner. The error is reported here, so
	 * startScan and stopScan only need to skip their work.
	 */
	private BluetoothLeScanner scanner()
	{
		BluetoothLeScanner scanner = (adapter == null) ? null : adapter.getBluetoothLeScanner();

		if (scanner == null)
			UnityMessenger.errorMessage("Bluetooth is not on, cannot scan");

		return scanner;
	}

	public void startScan()
	{
		BluetoothLeScanner scanner = scanner();

		if (scanner != null)
		{
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUIDHelper.SCANNING_UUID)).build();
			// The same scanCallback instance must be passed to stopScan, because the scanner knows
			// the scan by that callback.
			scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
		}
	}

	public void stopScan()
	{
		BluetoothLeScanner scanner = scanner();

		if (scanner != null)
			scanner.stopScan(scanCallback);
	}

	// Forgets the pens found that no connection was asked for
	public void ClearDiscoveredList()
	{
		// retainAll on the key set removes the entries from the map itself. Addresses are only
		// ever added to connectionRequested, so a pen once asked for survives every later
		// clearing, even after a disconnect.
		peripherals.keySet().retainAll(connectionRequested);
	}

	/********** Connections **********/

	private Peripheral peripheralNamed(String name)
	{
		// Linear search in discovery order: when two pens share a name, the one found first wins.
		// It returns null for an unknown name. After a rename the pen is found under its new
		// recordedName().
		for (Peripheral peripheral : peripherals.values())
		{
			if (peripheral.recordedName().equals(name))
				return peripheral;
		}

		return null;
	}

	/**
	 * Records the address so ClearDiscoveredList keeps this pen, and turns autoReconnect on. A pen
	 * already linked gets no new timeout, and a second connectTo on it only sends a message
	 * (ConnectionTest expects "Can't connect when already connected").
	 */
	private void connect(Peripheral peripheral)
	{
		connectionRequested.add(peripheral.device().getAddress());
		peripheral.autoReconnect = true;

		// A pen already connected keeps its connection; connectTo only says so
		if (!peripheral.isLinked())
			peripheral.setConnectionTimeout(CONNECTION_TIMEOUT);

		peripheral.connectTo(this, gattCallback);
	}

	public void tryConnectToPeripheral(String name)
	{
		Peripheral peripheral = peripheralNamed(name);

		if (peripheral == null)
			UnityMessenger.connectionFailed(name);
		else
			connect(peripheral);
	}

	/**
	 * A pen that was never connected fails here because canReconnect is false. reconnecting() runs
	 * only when the pen is not linked, so a live connection keeps its state.
	 */
	public void reconnectToPeripheral(String name)
	{
		Peripheral peripheral = peripheralNamed(name);

		if (peripheral == null || !peripheral.canReconnect())
		{
			UnityMessenger.connectionFailed(name);
			return;
		}

		if (!peripheral.isLinked())
			peripheral.reconnecting();

		connect(peripheral);
	}

	public void cancelPendingConnection(String name)
	{
		Peripheral peripheral = peripheralNamed(name);

		// A known pen with no profile, or one already linked, has nothing pending and gets only a
		// warning. An unknown name falls through to disconnect, which reports "No device named".
		// ConnectionTest expects that error twice.
		if (peripheral != null && (peripheral.profile() == null || peripheral.isLinked()))
			UnityMessenger.warningMessage(name + " has no connection under way");
		else
			disconnect(name);
	}

	/**
	 * The order matters here. Turning autoReconnect off first stops a disconnection callback from
	 * reconnecting the pen. Clearing the timeout keeps a late timeout from being reported.
	 * reconnecting() resets the pen before the two reports go out.
	 */
	public void disconnect(String name)
	{
		Peripheral peripheral = peripheralNamed(name);

		if (peripheral == null)
		{
			UnityMessenger.errorMessage("No device named " + name);
			return;
		}

		// On purpose: no reconnection
		peripheral.autoReconnect = false;
		peripheral.clearConnectionTimeout();
		dropConnection(peripheral);
		// Back to Disconnected, with the channels cleared
		peripheral.reconnecting();

		UnityMessenger.deviceDisconnected(name);
		reportConnectionState();
	}

	/**
	 * Only pens with a profile are disconnected. disconnect does not remove map entries, so the
	 * map is not changed during this iteration.
	 */
	public void disconnectAllDevices()
	{
		for (Peripheral peripheral : peripherals.values())
		{
			if (peripheral.profile() != null)
				disconnect(peripheral.recordedName());
		}
	}

	/**
	 * While the pen is in disconnecting, a STATE_DISCONNECTED callback delivered inside disconnect
	 * or cleanup is skipped by onConnectionStateChange. The pen leaves the set as soon as
	 * dropConnection returns.
	 */
	private void dropConnection(Peripheral peripheral)
	{
		disconnecting.add(peripheral);
		peripheral.disconnect();
		peripheral.cleanup();
		disconnecting.remove(peripheral);
	}

	/********** Pen commands **********/

	// The pen named, when it can take a command on its command channel
	private Peripheral commandTarget(String name)
	{
		Peripheral peripheral = peripheralNamed(name);

		// canPair is the bar for every command. After disconnectFrom, CommandTest expects "OIDPen
		// cannot take a command", and the same text for an unknown name.
		if (peripheral == null || !peripheral.canPair())
		{
			UnityMessenger.errorMessage(name + " cannot take a command");
			return null;
		}

		return peripheral;
	}

	/**
	 * The password comes first and the name second. Failure is reported as pairingFailed rather
	 * than as an error, unlike the other commands.
	 */
	public void pairtoPeripheral(String password, String name)
	{
		Peripheral peripheral = peripheralNamed(name);

		if (peripheral != null && peripheral.canPair())
			peripheral.pair(password);
		else
			UnityMessenger.pairingFailed(name);
	}

	public void setPasswordOfPeripheral(String newPassword, String name)
	{
		Peripheral peripheral = commandTarget(name);

		if (peripheral != null)
			peripheral.setPin(newPassword);
	}

	public void setNameOfPeripheral(String newName, String name)
	{
		Peripheral peripheral = commandTarget(name);

		if (peripheral != null)
			peripheral.setName(newName);
	}

	public void getPasswordOfPeripheral(String name)
	{
		Peripheral peripheral = commandTarget(name);

		if (peripheral != null)
			peripheral.getPin();
	}

	public void getNameOfPeripheral(String name)
	{
		Peripheral peripheral = commandTarget(name);

		if (peripheral != null)
			peripheral.getName();
	}

	/********** GATT events, each handed to the Peripheral method named for it **********/

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		private Peripheral peripheralOf(BluetoothGatt gatt)
		{
			// Looks the pen up by address. It returns null for a pen that ClearDiscoveredList has
			// removed.
			return peripherals.get(gatt.getDevice().getAddress());
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			Peripheral peripheral = peripheralOf(gatt);

			// Events from a device no longer in the map are ignored.
			if (peripheral == null)
				return;

			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				peripheral.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED && peripheral.isLinked() && !disconnecting.contains(peripheral))
			{
				dropConnection(peripheral);
				peripheral.lostConnection();

				// autoReconnect is false after disconnect(), so a disconnection the user asked for
				// never comes back through here.
				if (peripheral.autoReconnect && peripheral.canReconnect())
				{
					UnityMessenger.deviceAutoReconnecting(peripheral.recordedName());
					peripheral.reconnecting();
					connect(peripheral);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			Peripheral peripheral = peripheralOf(gatt);

			// Queues all characteristics, then starts the chain with the first one; each later
			// step is driven by onDescriptorWrite.
			peripheral.discoverAllCharacteristics();
			discoverNext(peripheral);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			Peripheral peripheral = peripheralOf(gatt);

			// When descriptorWritten returns false, discovery moves to the next characteristic.
			// When it returns true, the chain is complete: the timeout is cleared and the pen is
			// reported.
			if (!peripheral.descriptorWritten(descriptor))
			{
				discoverNext(peripheral);
			}
			else
			{
				peripheral.clearConnectionTimeout();

				// A pen that can reconnect takes the reconnected path. ConnectionTest expects a
				// paired pen to report devicePaired again after coming back this way.
				if (peripheral.canReconnect())
					peripheral.reconnected();
				else
					peripheral.connected();
			}
		}

		// Discovery that ends without the four channels fails, and the attempt is dropped
		private void discoverNext(Peripheral peripheral)
		{
			// ConnectionTest triggers this by leaving FFF5 out, which gives connectionFailed and
			// no deviceConnected.
			if (!peripheral.discoverNextCharacteristic())
			{
				UnityMessenger.connectionFailed(peripheral.recordedName());
				peripheral.clearConnectionTimeout();
				dropConnection(peripheral);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			updated(peripheralOf(gatt), characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			updated(peripheralOf(gatt), characteristic);
		}

		private void updated(Peripheral peripheral, BluetoothGattCharacteristic characteristic)
		{
			// Notifications and read replies both come here. After each update, a rename whose new
			// name has been read back is finished, so CommandTest sees nameRecieved exactly once.
			peripheral.updatedCharacteristic(characteristic);

			if (peripheral.nameChanged() && peripheral.nameUpdated())
				peripheral.finalizeNameChange();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			peripheralOf(gatt).writeComplete(status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			// The rssi value and status are not passed on; the Peripheral is only told that an
			// update arrived.
			peripheralOf(gatt).signalStrengthUpdated();
		}
	};
}
