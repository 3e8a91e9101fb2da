package com.brirelia.oid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Peripheral {
	private BluetoothDevice peripheral;							// The device backing this peripheral container
	private BluetoothGatt profile;				            	    // The GATT profile interface for this peripheral
	private BluetoothGattCharacteristic cmdChannelCharacteristic;   // Characteristic backing Cmd channel (read/write)
	private BluetoothGattCharacteristic dataOutCharacteristic;      // Define Data Out characteristic (read/write)
	private boolean foundDataIn;                                    // Has the Data In characteristic (notify) been found
	private boolean connectAsync;                                   // Is the peripheral connecting via the connectAsync stuff?

	/**
	 * Pairs whose descriptor write is still to be done or in flight, in discovery order; the head
	 * is the one written next or being written.
	 */
	private Queue<Pair<BluetoothGattDescriptor, BluetoothGattCharacteristic>> writeDescriptorQueue = new LinkedList<>();
	public boolean autoReconnect;									// Should the peripheral try to reconnect on disconnect?
	private String recordedName;									// Locally stored name
	private String recordedPIN;                                  	// Locally stored PIN
	private String updatingPIN;										// the pin being updated
	private boolean subscribedEvents;								// Tracking if we've subscribed to events on the event channel
	private boolean readingBatteryLevel;							// Are we reading the battery level

	private boolean readingRSSI;                                    // Is the RSSI for this peripheral being read?

	private PeripheralConnectionState state;                        // Connection state of the peripheral
	private boolean[] buttons;                                      // Tracking the button states of the device

	private boolean hasConnected;                                   // has the device connected once
	private boolean hasPaired;										// has the device paired once

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	private String lastName;
	private boolean nameChanged;
	private TimerTask nameTimer;
	private TimerTask pinTimer;
	private TimerTask connectionTimer;

	/**
	 * Create a new Peripheral...
	 * @param device Underlying BluetoothDevice backing this container of features
	 */
	public Peripheral(BluetoothDevice device) {
		this.peripheral = device;
		connectAsync = true;
		autoReconnect = true;
		// Starts from the system name, or "Peripheral" when the system has none; a later
		// MessageType_NameRecieved replaces it.
		setRecordedName(this.name());
		subscribedEvents = false;
		readingBatteryLevel = false;
		readingRSSI = false;
		state = PeripheralConnectionState.ConnectionState_Disconnected;
		buttons = new boolean[]{false, false, false};
		hasConnected = false;
		hasPaired = false;
	}

	public static byte[] stringToData(String hexString) {
		String[] hexChars = hexString.split(" ");

		byte[] data = new byte[hexChars.length];

		for (int index = 0; index < hexChars.length; ++index) {
			// Tokens must be separated by single spaces; an empty token (from "" or a double
			// space) makes parseInt throw. The byte cast keeps the low 8 bits, so "1ff" becomes
			// 0xFF.
			data[index] = (byte) (Integer.parseInt(hexChars[index], 16)  & 0xff);
		}

		// data.toString() prints the array's identity, not its contents; dataToString supplies the
		// readable form.
		UnityMessenger.message(String.format("stringToData %s to %s [sanity(%s)]", hexString, data.toString(), dataToString(data)));
		return data;
	}

	public static String dataToString(byte[] data) {
		StringBuilder hexStringBuilder = new StringBuilder(data.length);

		// Each byte becomes two uppercase hex digits plus a space, with negative bytes shown
		// unsigned: {0x06, -1} gives "06 FF " with a trailing space.
		for (byte byteChar : data)
			hexStringBuilder.append(String.format("%02X ", byteChar));

		return hexStringBuilder.toString();
	}

	/**
	 * Remove reference to peripheral data
	 */
	public void shutdown() {
		profile.close();
		profile = null;
	}

	/**
	 * Underlying device linked to peripheral
	 * @return BluetoothDevice for this peripheral
	 */
	public BluetoothDevice device() { return peripheral; }

	/**
	 * Gatt profile interface for the peripheral
	 * @return Handle to the Gatt profile for interacting with remote services
	 */
	public BluetoothGatt profile() { return profile; }

	/**
	 * If true, characteristic discovery waits for the asynchronous descriptor write callbacks
	 * @return Is this peripheral configured to be asynchronous?
	 */
	public boolean asyncDiscoveryEnabled() { return connectAsync; }

	/**
	 * If true, the peripheral is connected (it can be physically communicated with)
	 * @return Is the peripheral connected
	 */
	public boolean isConnected() {
		return(
			state == PeripheralConnectionState.ConnectionState_Connected
		);
	}

	/**
	 * If true, the peripheral is connected, pairing or paired
	 * @return Is the peripheral in one of the connected states
	 */
	public boolean isLinked() { return state.ordinal() < PeripheralConnectionState.ConnectionState_Disconnected.ordinal(); }

	/**
	 * If true, the peripheral is authorized and connected
	 * @return Is the peripheral paired + connected
	 */
	public boolean paired() { return (state == PeripheralConnectionState.ConnectionState_Paired); }

	/**
	 * If true, the peripheral can be paired with
	 * (does not necessarily mean pairing will succeed)
	 * @return Does this peripheral have a characteristic backing the command channel
	 */
	public boolean canPair() { return cmdChannelCharacteristic != null; }

	/**
	 * If true, the peripheral has successfully connected once
	 * That determination is made by connectionstate
	 * @return Has this peripheral successfully connected once?
	 */
	public boolean hasConnected() { return  hasConnected; }

	/**
	 * If true, the peripheral can be reconnected to once out of range
	 * @return Can this peripheral reconnect?
	 */
	public boolean canReconnect() { return hasConnected || hasPaired; }

	public boolean connectionComplete() {
		UnityMessenger.message(String.format("Connection Complete? State:%s, CommandChannel Found:%b, DataOutChannel Found:%b, SubscribedEvents:%b", state.toString(), (cmdChannelCharacteristic != null),
			(dataOutCharacteristic != null), subscribedEvents));

		// readingRSSI and readingBatteryLevel play no part; only these four conditions decide
		// completion.
		return foundDataIn && cmdChannelCharacteristic != null && dataOutCharacteristic != null && subscribedEvents;
	}

	/**
	 * Returns the name of the peripheral as saved in Peripheral (the local client)
	 * @return Local peripheral name
	 */
	public String recordedName() { return recordedName; }

	/**
	 * Returns the name of the peripheral saved locally to the phone (BluetoothDevice)
	 * If the device has never connected this may be null, if so a default is returned
	 * In any case this should be used sparingly; .recordedName() is better
	 * @return Phone's name of the peripheral
	 */
	public String name() {
		if (peripheral == null)
			return null;

		String deviceName = peripheral.getName();
		return (deviceName == null) ? "Peripheral" : deviceName;
	}

	public boolean nameChanged() { return nameChanged; }

	/**
	 * True only after a rename, when the name read back differs from the snapshot in lastName;
	 * false while no snapshot is held.
	 */
	public boolean nameUpdated() {
		UnityMessenger.message("Testing name update complete");
		boolean updatePassed = false;

		if (lastName != null) {
			UnityMessenger.message(String.format("%s vs %s", recordedName, lastName));

			updatePassed = !recordedName.equals(lastName);
		}

		return updatePassed;
	}

	public String lastName() { return lastName; }

	public void finalizeNameChange() {
		UnityMessenger.nameRecieved(recordedName, lastName);

		lastName = null;
		nameChanged = false;
	}

	/********** Functions for handling Bluetooth Events **********/

	public void connectTo(Context context, BluetoothGattCallback callback) {
		if (isLinked()) {
			UnityMessenger.message("Can't connect when already connected");
		} else {
			// autoConnect false requests a direct connection attempt rather than a background one.
			profile = peripheral.connectGatt(context, false, callback);
		}
	}

	public void disconnect() { if (profile != null) profile.disconnect(); }

	public void cleanup() { if (profile != null) profile.close(); profile = null; }

	public void discoverServices() {
		// The return value only says the request was started; results come back through
		// onServicesDiscovered.
		if (!profile.discoverServices())
			UnityMessenger.errorMessage("Could not discover services");
	}

	public void pair(String pin) {
		// The leading 06 equals 4 + 2, the length rule setPin uses, for a four-digit PIN. Each
		// digit becomes its own byte: "1234" is sent as 06 0C 01 02 03 04.
		String cmdString = "06 0c";

		for (int index = 0; index < pin.length(); ++index) {
			// A character with no numeric value gives -1, which becomes "ffffffff" and makes
			// parseInt in stringToData throw NumberFormatException.
			cmdString += " " + Integer.toHexString(Character.getNumericValue(pin.charAt(index)));
		}

		UnityMessenger.message("Attempting Pairing: " +  cmdString);

		setRecordedPIN(pin);

		setConnectionState(PeripheralConnectionState.ConnectionState_Pairing);

		sendCmd(stringToData(cmdString));
	}

	public void setName(String name) {
		// The frame header is a length byte equal to the payload length plus 2, followed by the
		// command byte. For "Pen" this builds "5 02 50 65 6E", sent as 05 02 50 65 6E.
		String cmdString = Integer.toHexString(name.length() + 2);

		// The length byte is followed by the set-name command byte '02'
		cmdString += " 02";

		// Now append the name bytes
		for (int index = 0; index < name.length(); ++index) {
			// Every Unicode space character, not just U+0020, goes out as the single byte 0x20.
			if (Character.isSpaceChar(name.charAt(index))) {
				cmdString += " 20";
			} else {
				// One byte per character, the form names are read back in
				cmdString += " " + asHex(String.format("%c", name.charAt(index)).getBytes(StandardCharsets.ISO_8859_1));
			}
		}

		UnityMessenger.message(String.format("Attempting SetName(%s): %s", name, cmdString));

		sendCmd(stringToData(cmdString));
	}

	private String asHex(byte[] buf)
	{
		char[] chars = new char[2 * buf.length];
		for (int i = 0; i < buf.length; ++i)
		{
			// Masking before the shift keeps the sign extension of negative bytes out of the table
			// index; the output has no separator between bytes.
			chars[2 * i] = HEX_CHARS[(buf[i] & 0xF0) >>> 4];
			chars[2 * i + 1] = HEX_CHARS[buf[i] & 0x0F];
		}
		return new String(chars);
	}

	public void setPin(String pin) {
		setUpdatingPIN(pin);

		String cmdString = Integer.toHexString(pin.length() + 2);

		// The length byte is followed by the set-pin command byte '09'
		cmdString += " 09";

		for (int index = 0; index < pin.length(); ++index) {
			// Same digit-per-byte encoding as pair(), with the same failure on characters that
			// have no numeric value.
			cmdString += " " + Integer.toHexString(Character.getNumericValue(pin.charAt(index)));
		}

		UnityMessenger.message(String.format("Attempting SetPin(%s): %s", pin, cmdString));

		sendCmd(stringToData(cmdString));
	}

	public void getName() {
		String cmdString = "02 0b";
		sendCmd(stringToData(cmdString));
	}

	public void getPin() {
		String cmdString = "02 0a";
		sendCmd(stringToData(cmdString));
	}

	/**
	 * Gets the recorded button state
	 * @param button Button to get state from
	 * @return If true, the button is pressed
	 */
	public boolean getButtonDown(int button) { return (button >= 0 && button < buttons.length) ? buttons[button] : false; }

	/********** Notification Callbacks **********/
	public void reconnecting() {
		setConnectionState(PeripheralConnectionState.ConnectionState_Disconnected);
		// Clearing the channels makes canPair() and connectionComplete() false until discovery
		// records them again.
		cmdChannelCharacteristic = null;
		dataOutCharacteristic = null;
		subscribedEvents = false;
	}

	public void connected() {
		UnityMessenger.deviceConnected(recordedName);
		setConnectionState(PeripheralConnectionState.ConnectionState_Connected);
	}

	public void reconnected() {
		// A peripheral that paired before goes straight back to Paired without sending the PIN
		// again.
		if (hasPaired) {
			UnityMessenger.devicePaired(recordedName);
			setConnectionState(PeripheralConnectionState.ConnectionState_Paired);
		} else {
			if (!hasConnected)
				UnityMessenger.warningMessage(recordedName + " reconnected without ever having been connected" );

			UnityMessenger.deviceConnected(recordedName);
			setConnectionState(PeripheralConnectionState.ConnectionState_Connected);
		}
	}

	public void lostConnection() {
		// The GATT handle stays open; cleanup() is what closes it and drops the reference.
		disconnect();
		setConnectionState(PeripheralConnectionState.ConnectionState_LostConnection);
	}

	public void setConnectionTimeout(float howLong) {
		clearConnectionTimeout();

		// When the time runs out the attempt is reported and dropped
		connectionTimer = new TimerTask() {
			public void run() {
				connectionTimer = null;
				setConnectionState(PeripheralConnectionState.ConnectionState_ConnectionTimedOut);
				UnityMessenger.deviceTimedOut(recordedName);
				disconnect();
				cleanup();
			}
		};

		new Timer().schedule(connectionTimer, (long) (howLong * 1000));
	}

	public void clearConnectionTimeout() {
		if (connectionTimer != null) {
			connectionTimer.cancel();
			connectionTimer = null;
		}
	}

	/**
	 * Queues a Client Characteristic Configuration write for every known characteristic that has
	 * one, and records the others straight away. Returns true when the caller must wait for
	 * onDescriptorWrite callbacks, false when the queue was already drained here.
	 */
	public boolean discoverAllCharacteristics() {
		List<BluetoothGattService> services = profile.getServices();
		// Entries left by an earlier connection's unfinished discovery are stale
		writeDescriptorQueue.clear();


		for (BluetoothGattService service: services) {
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

			for(BluetoothGattCharacteristic characteristic: characteristics) {
				UUID charUUID = characteristic.getUuid();
				String characteristicName = UUIDHelper.getCharacteristicName(charUUID);

				// Ignore characteristics we don't know about
				// Only supported ones are listed in the UUID dictionary
				if (characteristicName.equals(charUUID.toString())) {
					UnityMessenger.message("Skipping discovery for untracked characteristic " + characteristicName);

					continue;
				}

				int characteristicProperties = characteristic.getProperties();

				boolean canRead = (characteristicProperties & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ;
				boolean canNotify = (characteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
				boolean canIndicate = (characteristicProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;

				// Specifies that, if applicable, the peripheral should send notifications proactively
				// without being asked. Normally we'd have to read the value direct from this characteristic,
				// and then listen for changes (notifications)
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor (UUIDHelper.CLIENT_CONFIG_UUID);

				// If there's a descriptor to write notifications, we queue it up so it is written later
				if (descriptor != null) {
					writeDescriptorQueue.add(new Pair<BluetoothGattDescriptor, BluetoothGattCharacteristic>(descriptor, characteristic));
					UnityMessenger.message(String.format("Discovering characteristic %s with delayed descriptor write. ReadCharacteristic:%b CanNotify:%b CanIndicate:%b", characteristicName, canRead, canNotify, canIndicate));
				} else { // No descriptor to write, mark this done
					discoveredCharacteristic(characteristic);

					UnityMessenger.warningMessage(String.format("Discovering %s has NULL descriptor", characteristicName));
				}
			}
		}

		// Only initiate when not async
		if (!connectAsync) {
			// Each pass writes the head descriptor and then polls it through descriptorWritten.
			// Exactly one entry leaves the queue per iteration, so the loop ends once the queue is
			// empty.
			while (writeDescriptorQueue.size() > 0) {
				discoverNextCharacteristic(); // The discovery function actually subscribes us, so we don't need to do it here!

				// Now immediately complete the write
				Pair<BluetoothGattDescriptor, BluetoothGattCharacteristic> nextDescriptor = writeDescriptorQueue.element();
				descriptorWritten(nextDescriptor.first);
			}
		}

		// If we're using the async library, want to wait until all callbacks are fired
		// If not we can immediately call discovery
		return connectAsync;
	}

	public boolean allCharacteristicsDiscovered() { return writeDescriptorQueue.size() == 0; }

	public boolean discoverNextCharacteristic() {
		boolean didWriteDescriptor = true;

		if(writeDescriptorQueue.size() > 0) {
			UnityMessenger.message("Discovering characteristic. Count: " + writeDescriptorQueue.size());

			// element() peeks rather than removes. The pair stays at the head while its write is
			// outstanding, and allCharacteristicsDiscovered() stays false until descriptorWritten
			// polls it.
			Pair<BluetoothGattDescriptor, BluetoothGattCharacteristic> nextDescriptor = writeDescriptorQueue.element();

			// Grab the characteristic and the descriptor
			BluetoothGattCharacteristic characteristic = nextDescriptor.second;
			BluetoothGattDescriptor descriptor = nextDescriptor.first;

			UUID charUUID = characteristic.getUuid();
			String characteristicName = UUIDHelper.getCharacteristicName(charUUID);
			int characteristicProperties = characteristic.getProperties();

			boolean canNotify = (characteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			boolean canIndicate = (characteristicProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE;

			// Notification is preferred when both are supported. If neither is, the descriptor is
			// written with whatever value it already holds.
			if (canNotify) {
				descriptor.setValue (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else if (canIndicate) {
				descriptor.setValue (BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			} else {
				UnityMessenger.warningMessage("Discovering " + characteristicName + " cannot Notify OR Indicate");
			}

			// setCharacteristicNotification enables delivery on the phone side only; the
			// descriptor write below is what tells the peripheral to send.
			boolean success = profile.setCharacteristicNotification(characteristic, true);

			// Regardless, the peripheral needs to know that it should send notifications
			profile.writeDescriptor (descriptor);

			UnityMessenger.message(String.format("Discovering Characteristic %s, actually writing descriptor. SetNotification:%b. CanNotify:%b, CanIndicate:%b", characteristicName, success, canNotify,
				canIndicate));
		} else
			didWriteDescriptor = false;

		return didWriteDescriptor;
	}

	public boolean descriptorWritten(BluetoothGattDescriptor descriptor) {
		boolean doneWriting = false;

		// The descriptor argument is not checked. The head of the queue is taken as the write that
		// just finished, so callbacks must arrive in queue order, one at a time.
		if(writeDescriptorQueue.size() == 0) {
			UnityMessenger.errorMessage( "Descriptor written but the source queue is empty");
		} else {
			Pair<BluetoothGattDescriptor, BluetoothGattCharacteristic> nextPair = writeDescriptorQueue.poll();

			discoveredCharacteristic (nextPair.second);

			// Finished only when the last queued write is done and all four required channels have
			// been recorded. An empty queue with a channel missing still returns false.
			doneWriting = (writeDescriptorQueue.size() == 0 && connectionComplete());
		}

		return doneWriting;
	}

	public void discoveredCharacteristic(BluetoothGattCharacteristic characteristic) { // Discover a characteristic and record which known channel it is
		if (characteristic == null)
			UnityMessenger.errorMessage("Cannot discover a null characteristic");
		else if (characteristic.getUuid().equals(UUIDHelper.OBLE_DATA_IN_CHAR_UUID)) {
			UnityMessenger.message("Found a Data In characteristic");

			foundDataIn = true;
		}else if (characteristic.getUuid().equals(UUIDHelper.OBLE_DATA_OUT_CHAR_UUID)) {
			UnityMessenger.message("Found a Data Out characteristic");

			dataOutCharacteristic = characteristic;
		} else if (characteristic.getUuid().equals(UUIDHelper.OBLE_CMD_CHANNEL_CHAR_UUID)) {
			UnityMessenger.message("Found a Cmd Channel characteristic");

			cmdChannelCharacteristic = characteristic;
		} else if (characteristic.getUuid().equals(UUIDHelper.OBLE_EVENT_CHANNEL_CHAR_UUID)) {
			UnityMessenger.message("Found a Event Channel characteristic");

			subscribedEvents = true;
		} else if (characteristic.getUuid().equals(UUIDHelper.ALERT_LEVEL_CHAR_UUID)) {
			UnityMessenger.message("Found link loss alert level characteristic");
			readingRSSI = true;
		} else if (characteristic.getUuid().equals(UUIDHelper.BATTERY_LEVEL_STATE_CHAR_UUID)) {
			UnityMessenger.message("Found battery level characteristic");

			readingBatteryLevel = true;
		} else {
			UnityMessenger.message("Discovered unknown characteristic " + characteristic.getUuid().toString());
		}
	}

	// Handle incoming updates to characteristic values (reads)
	public void updatedCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Prevent us from continuing if characteristic is null
		if (characteristic == null) {
			UnityMessenger.errorMessage( "Cannot update a nil characteristic" );

			return;
		}

		if (characteristic.getUuid().equals(UUIDHelper.OBLE_DATA_IN_CHAR_UUID)) {  // Data In Characteristic
			byte[] charValue = characteristic.getValue();

			// No value
			if (charValue == null || charValue.length <= 0) {
				UnityMessenger.errorMessage( "Recieved NULL data");

				return;
			}

			UnityMessenger.message("Recieved Data of length " + charValue.length);

			// Successfully recieved data
			handleDataOfFormat(charValue, PeripheralMessage.DataFormat.DataFormat_Data);
		} else if (characteristic.getUuid().equals (UUIDHelper.OBLE_EVENT_CHANNEL_CHAR_UUID)) { // Event Channel characteristic
			byte[] charValue = characteristic.getValue();

			// No value
			if (charValue == null || charValue.length <= 0) {
				UnityMessenger.errorMessage("Recieved NULL event");

				return;
			}

			// Successfully recieved event
			UnityMessenger.message("Recieved Event of length " + charValue.length);

			handleDataOfFormat(charValue, PeripheralMessage.DataFormat.DataFormat_Event);
		} else if (characteristic.getUuid().equals (UUIDHelper.BATTERY_LEVEL_STATE_CHAR_UUID)) { // Battery level characteristic
			byte[] charValue = characteristic.getValue();

			// No value
			if (charValue == null || charValue.length <= 0)  {
				UnityMessenger.errorMessage("Recieved NULL battery level");

				return;
			}

			String value = dataToString(charValue);
			UnityMessenger.message("Attempting to message battery level " + value);

			// Only the first byte is used, read as a signed Java byte.
			int characteristicValue = charValue[0];

			UnityMessenger.message(String.format("Battery level for %s is %d", recordedName, characteristicValue));
			UnityMessenger.batteryLevelFor(Integer.toString(characteristicValue), recordedName);
		} else {
			UnityMessenger.message("Recieved update for untracked characteristic " + UUIDHelper.getCharacteristicName(characteristic.getUuid()));
		}
	}

    public void signalStrengthUpdated() {


    }

	public void writeComplete(int writeStatus) {
		UnityMessenger.message("Write complete " + writeStatus);
	}

	/********** Internal interface begins here **********/
	private void setRecordedName(String name) {
		UnityMessenger.message("Setting recorded name to: " + name);

		recordedName = new String(name);
  	}

	private void setRecordedPIN(String pin) {
		UnityMessenger.message("Setting recorded pin to: ***");

		recordedPIN = new String(pin);
	}

	private void setUpdatingPIN(String pin) {

		updatingPIN = new String(pin);

	}

	private void setConnectionState(PeripheralConnectionState newState) {
		// Repeating the current state is a no-op, so no duplicate status report is sent.
		// hasConnected and hasPaired are only set here and never cleared.
		if(state != newState) {

			state = newState;

			if (state == PeripheralConnectionState.ConnectionState_Connected)
				hasConnected = true;
			else if (state == PeripheralConnectionState.ConnectionState_Paired)
				hasPaired = true;

			reportConnectionState();
		}
	}

	private void sendCmd(byte[] data) {
		// Requires an open profile and a recorded command channel (see canPair()); otherwise this
		// throws NullPointerException.
		cmdChannelCharacteristic.setValue(data);
		profile.writeCharacteristic(cmdChannelCharacteristic);
	}

	private void sendData(byte[] data) {
		dataOutCharacteristic.setValue(data);
		profile.writeCharacteristic(dataOutCharacteristic);
	}

	private void handleDataOfFormat(final byte[] data, PeripheralMessage.DataFormat format) {
		String hexString = dataToString(data);
		// A password event (0x46) is masked in the log, as PeripheralMessage masks it
		boolean isPassword = format == PeripheralMessage.DataFormat.DataFormat_Event && data.length > 1 && data[1] == 0x46;

		UnityMessenger.message(String.format("event: %s[%d:%s]", PeripheralMessage.dataFormatDebugString(format), data.length, isPassword ? "***" : hexString));

		// Then construct a BT packet from this
		PeripheralMessage message = new PeripheralMessage(data, format);

		UnityMessenger.message(String.format("Created PeripheralMessage Type:%s, Message:%s, Hex:%s", message.messageTypeString(), isPassword ? "***" : message.message(), message.hex()));

        switch (message.messageType()) {
            case MessageType_ButtonPress:
				// Button numbers from the device start at 1, so result 1..3 maps to indices 0..2.
				// Any other value is dropped by setButtonState.
				setButtonState(message.result() - 1, true);
				break;

            case MessageType_ButtonRelease:
				setButtonState(message.result() - 1, false);
				break;

			case MessageType_CodeRead:
				// Codes are forwarded only while paired; in other states they are only logged.
				if (state == PeripheralConnectionState.ConnectionState_Paired)
					UnityMessenger.oidCodeFrom(message.message(), recordedName);

				break;

            case MessageType_NameRecieved:
                // Simply trust the message to contain whatever the actual name of the device is
				UnityMessenger.message(String.format("Name recieved. Message Name: %s vs Device Name: %s", message.message(), recordedName));
				// During a rename finalizeNameChange reports it
				if (!nameChanged)
					UnityMessenger.nameRecieved(message.message(), recordedName);
				setRecordedName(message.message());
				break;
			case MessageType_PasswordRecieved:
				UnityMessenger.pinRecievedFor(message.message(), recordedName);

				setRecordedPIN(message.message());
				break;
            case MessageType_PairingSuccessful:
                UnityMessenger.devicePaired(recordedName);

					setConnectionState(PeripheralConnectionState.ConnectionState_Paired);
				break;
            case MessageType_PairingFailed:
                UnityMessenger.pairingFailed(recordedName);

					// A failed pairing falls back to Connected, so pair() can be tried again.
					setConnectionState(PeripheralConnectionState.ConnectionState_Connected);

					break;
			case MessageType_RenameSuccessful:
				// Snapshot of the old name. nameUpdated() compares it with recordedName, which
				// changes once the delayed getName reply arrives as MessageType_NameRecieved.
				// finalizeNameChange then reports the pair and clears it.
				lastName = new String(recordedName);

				UnityMessenger.message("RENAME SUCCEEDED, REQUESTING NEW NAME " + recordedName + " " + lastName);

				// A pending request is cancelled first, so only the newest rename triggers a
				// getName.
				if (nameTimer != null) {
					nameTimer.cancel();
					nameTimer = null;
				}

				// Request the new name from the device after a short delay
				nameTimer = new TimerTask() {
					public void run() {
						getName();
						// Only this task ends; nameTimer may already hold a newer rename's task
						cancel();
					}
				};

				// getName runs 250 ms later on this Timer's own thread, not on the GATT callback
				// thread.
				new Timer().schedule(nameTimer, 250);

				nameChanged = true;
				break;
			case MessageType_RenameFailed:
				UnityMessenger.errorMessage(String.format("%s: Error updating name [%s]", recordedName, message.hex()));

				break;
			case MessageType_RePinSuccessful:
				if (pinTimer != null) {
					pinTimer.cancel();
					pinTimer = null;
				}

				// Request the new pin from the device after a delay
				pinTimer = new TimerTask() {
					public void run() {
						getPin();
						cancel();
					}
				};

				// Same pattern for the PIN with a 1000 ms delay; the reply arrives as
				// MessageType_PasswordRecieved.
				new Timer().schedule(pinTimer, 1000);

				break;
			case MessageType_RePinFailed:

				UnityMessenger.errorMessage(String.format("%s: Error updating pin [%s]", recordedName, message.hex()));

				break;
			default:
				UnityMessenger.warningMessage(String.format("%s: Error handling event Data (%s) from code [%s]", recordedName, message.message(), message.hex()));

				break;
        }

		UnityMessenger.message(String.format("%s recieved message %s[%s]", recordedName, message.messageTypeString(), isPassword ? "***" : message.message()));
	}

	private void setButtonState(int button, boolean isDown) {
		// Button input is accepted only while paired, and out-of-range indices are ignored.
		if (state == PeripheralConnectionState.ConnectionState_Paired && (button >= 0 && button < buttons.length)) {
			buttons[button] = isDown;

			// Pressing one button releases any other held button and reports it "up" first, so at
			// most one button is down at a time.
			if (isDown) {
				// Make sure all other buttons are set to false
				for (int index = 0; index < buttons.length; ++index) {
					if (index != button) {
						boolean isAnotherButtonDown = buttons[index];

						if (isAnotherButtonDown) {
							buttons[index] = false;

							UnityMessenger.buttonStateFrom(Integer.toString(index), "up", recordedName);
						}
				 	}
				}

				UnityMessenger.buttonStateFrom(Integer.toString(button), "down", recordedName);
			} else
				UnityMessenger.buttonStateFrom(Integer.toString(button), "up", recordedName);
		}
	}

	/**
	 * Declaration order matters: isLinked compares ordinals against ConnectionState_Disconnected,
	 * so moving a constant changes which states connectTo refuses.
	 */
	enum PeripheralConnectionState
	{
		ConnectionState_Connected,
		ConnectionState_Pairing,
		ConnectionState_Paired,
		ConnectionState_Disconnected,
		ConnectionState_ConnectionTimedOut,
		ConnectionState_LostConnection,
	}

	private void reportConnectionState() {
		String connState = "Unknown";

		switch (state) {
			case ConnectionState_Connected: connState = "connectionState_Connected"; break;
			case ConnectionState_Pairing: connState = "connectionState_Pairing"; break;
			case ConnectionState_Paired: connState = "connectionState_Paired"; break;
			case ConnectionState_Disconnected:  connState = "connectionState_Disconnected"; break;
			case ConnectionState_ConnectionTimedOut: connState = "connectionState_ConnectionTimedOut"; break;
			case ConnectionState_LostConnection: connState = "connectionState_LostConnection"; break;
		}

		UnityMessenger.deviceConnectionStatusChanged(recordedName, connState);
	}
}
