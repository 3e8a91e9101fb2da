// Stand-in for the OID pen, a Bluetooth LE device, on Robolectric's Bluetooth shadows. It
// advertises SCANNING_UUID, accepts a GATT connection while in range, with the services and
// characteristics of UUIDHelper.READ_CHARACTERISTICS, and sends the bytes it is given as a
// notification. It decides no answer itself: what the pen says is its driver's input.
package com.brirelia.oid;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class Pen
{
	private final BluetoothDevice device;
	private BluetoothGatt gatt; // the latest connection asked for
	private boolean inRange;
	private final Set<UUID> lacking = new HashSet<>();
	private UUID unanswered;

	public Pen(String address, String name)
	{
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	// From its next connection on, the pen has no characteristic with this short id
	public void lack(String shortId)
	{
		lacking.add(UUIDHelper.GetUUID(UUIDHelper.GetUUIDName(shortId)));
	}

	// The pen's next connection leaves the subscription to this characteristic unanswered
	public void leaveUnanswered(String shortId)
	{
		unanswered = UUIDHelper.GetUUID(UUIDHelper.GetUUIDName(shortId));
	}

	// The pen advertises; a connection asked for while it was away goes through
	public void comeInRange()
	{
		inRange = true;

		// Flags, then the complete list of 128-bit service UUIDs, least significant byte first
		ByteBuffer advertising = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
		advertising.put(new byte[] { 2, 0x01, 0x06, 17, 0x07 });
		advertising.putLong(UUIDHelper.SCANNING_UUID.getLeastSignificantBits());
		advertising.putLong(UUIDHelper.SCANNING_UUID.getMostSignificantBits());
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertising.array()), -50, System.nanoTime());

		ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
		scanner.addScanResult(result);
		for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans())
		{
			if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))
				scan.scanCallback().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}

		if (gatt != null && !shadowOf(gatt).isClosed() && !shadowOf(gatt).isConnected())
			connectLater(gatt);
	}

	public void goOutOfRange()
	{
		inRange = false;

		if (gatt != null && shadowOf(gatt).isConnected())
			shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	// Sends the hex bytes ("41 0C 00") as a notification on the characteristic with this short id
	public void send(String shortId, String hex)
	{
		byte[] value = HexFormat.ofDelimiter(" ").parseHex(hex);
		BluetoothGattCharacteristic characteristic = characteristic(UUIDHelper.GetUUID(UUIDHelper.GetUUIDName(shortId)));

		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
	}

	// The bytes last written to the pen, in hex
	public String lastWritten()
	{
		return Peripheral.dataToString(shadowOf(gatt).getLatestWrittenBytes()).trim();
	}

	public boolean isConnected()
	{
		return gatt != null && shadowOf(gatt).isConnected();
	}

	private BluetoothGattCharacteristic characteristic(UUID uuid)
	{
		for (BluetoothGattService service : gatt.getServices())
		{
			if (service.getCharacteristic(uuid) != null)
				return service.getCharacteristic(uuid);
		}

		throw new IllegalArgumentException("The pen has no characteristic " + uuid);
	}

	private void accept(BluetoothGatt newGatt)
	{
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		Map<UUID, BluetoothGattService> services = new LinkedHashMap<>();

		for (Pair<UUID, UUID> pair : UUIDHelper.READ_CHARACTERISTICS)
		{
			if (lacking.contains(pair.second))
				continue;

			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(pair.second,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			BluetoothGattDescriptor subscription = new BluetoothGattDescriptor(UUIDHelper.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE);
			characteristic.addDescriptor(subscription);
			// Robolectric answers a descriptor write only on a characteristic within a service
			if (pair.second.equals(unanswered))
				new BluetoothGattCharacteristic(pair.second, 0, 0).addDescriptor(subscription);
			services.computeIfAbsent(pair.first, uuid -> new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY))
				.addCharacteristic(characteristic);
			shadow.allowCharacteristicNotification(characteristic);
		}

		services.values().forEach(shadow::addDiscoverableService);
		unanswered = null;

		if (inRange)
			connectLater(newGatt);
	}

	// The connection completes after connectGatt has returned, as on a device
	private void connectLater(BluetoothGatt connecting)
	{
		new Handler(Looper.getMainLooper()).post(() -> shadowOf(connecting).notifyConnection(device.getAddress()));
	}
}
