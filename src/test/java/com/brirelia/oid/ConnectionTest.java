/*
 * Tests scanning, connecting, disconnecting and reconnecting one or two pens. The tests are driven
 * through UnityBinding, with Pen playing the device. A pen's connection completes in work posted
 * to the main looper, so Host.idle must run before a connection counts as done. Results are read
 * from the messages Unity received.
 */
package com.brirelia.oid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
	private Host host;
	private Pen pen;

	@Before
	public void scanForPen()
	{
		host = new Host();
		pen = host.scanForPen("00:11:22:33:44:55", "OIDPen");
	}

	private void connect()
	{
		host.game.connectTo("OIDPen");
		// Runs the posted connection and the whole characteristic chain, so a pen in range is
		// connected on return.
		Host.idle();
	}

	@Test
	public void scanReportsEachAdvertisingPenOnce()
	{
		// A second advertisement from a pen already found must not be reported again.
		pen.comeInRange();
		new Pen("00:11:22:33:44:66", "OtherPen").comeInRange();

		assertEquals(1, host.times("deviceFound", "OIDPen"));
		assertTrue(host.received("deviceFound", "OtherPen"));
	}

	@Test
	public void stopScanForgetsPensNoConnectionWasAskedFor()
	{
		new Pen("00:11:22:33:44:66", "OtherPen").comeInRange();
		connect();

		// OtherPen was never asked for, so it is forgotten and connectTo fails. OIDPen stays
		// because a connection was asked for.
		host.game.stopScan();
		host.game.connectTo("OtherPen");
		host.game.getConnectionStatus();

		assertTrue(host.received("connectionFailed", "OtherPen"));
		assertTrue(host.received("connectionStatusChanged", "connectionState_Connected"));
	}

	@Test
	public void connectToDiscoversTheChannelsAndConnects()
	{
		connect();

		assertTrue(pen.isConnected());
		assertTrue(host.received("deviceConnected", "OIDPen"));
		assertTrue(host.received("deviceConnectionStatusChanged", "OIDPen,connectionState_Connected"));
	}

	@Test
	public void connectToUnknownNameFails()
	{
		host.game.connectTo("NoSuchPen");

		assertTrue(host.received("connectionFailed", "NoSuchPen"));
	}

	@Test
	public void discoveryWithoutTheCommandChannelFails()
	{
		// From its next connection on, the pen lacks FFF5, so the chain ends early.
		pen.lack("FFF5");

		connect();

		assertTrue(host.received("connectionFailed", "OIDPen"));
		assertFalse(host.received("deviceConnected", "OIDPen"));
		assertFalse(pen.isConnected());
	}

	@Test
	public void connectedPenIsNotConnectedTwice()
	{
		connect();

		// The second connect meets a linked pen.
		connect();

		assertTrue(host.received("message", "Can't connect when already connected"));
		assertEquals(1, host.times("deviceConnected", "OIDPen"));
	}

	@Test
	public void connectionTimesOutAndCanBeTriedAgain() throws InterruptedException
	{
		pen.goOutOfRange();
		connect();

		// Real time: 5.0 s × 1000 + 500 = 5500 ms, which is half a second past the timeout.
		Thread.sleep((long) (BluetoothCentralManager.CONNECTION_TIMEOUT * 1000) + 500);

		assertTrue(host.received("deviceTimedOut", "OIDPen"));
		assertTrue(host.received("deviceConnectionStatusChanged", "OIDPen,connectionState_ConnectionTimedOut"));

		pen.comeInRange();
		// A fresh connectTo after the timeout still succeeds.
		connect();
		assertTrue(host.received("deviceConnected", "OIDPen"));
	}

	@Test
	public void cancelDropsAConnectionUnderWay()
	{
		pen.goOutOfRange();
		connect();

		// Cancelled while the pen is away, so its later return must not finish the attempt.
		host.game.cancelPendingConnectionTo("OIDPen");
		pen.comeInRange();
		Host.idle();

		assertTrue(host.received("deviceDisconnected", "OIDPen"));
		assertFalse(pen.isConnected());
	}

	@Test
	public void disconnectFromDoesNotReconnect()
	{
		connect();

		host.game.disconnectFrom("OIDPen");
		Host.idle();

		assertTrue(host.received("deviceDisconnected", "OIDPen"));
		assertTrue(host.received("connectionStatusChanged", "connectionState_Disconnected"));
		assertFalse(host.received("deviceAutoReconnecting", "OIDPen"));
		assertFalse(pen.isConnected());
	}

	@Test
	public void disconnectAllDisconnectsEveryPen()
	{
		Pen other = new Pen("00:11:22:33:44:66", "OtherPen");
		other.comeInRange();
		connect();
		host.game.connectTo("OtherPen");
		Host.idle();

		// Both pens have a profile, so both are disconnected.
		host.game.disconnectAll();

		assertTrue(host.received("deviceDisconnected", "OIDPen"));
		assertTrue(host.received("deviceDisconnected", "OtherPen"));
		assertFalse(pen.isConnected() || other.isConnected());
	}

	@Test
	public void unknownNameForDisconnectOrCancelIsAnError()
	{
		host.game.disconnectFrom("NoSuchPen");
		host.game.cancelPendingConnectionTo("NoSuchPen");

		// The cancel falls through to disconnect, so the same error comes twice.
		assertEquals(2, host.times("error", "No device named NoSuchPen"));
	}

	@Test
	public void pairedPenOutOfRangeReconnectsPaired()
	{
		connect();
		host.game.pairWith("1234", "OIDPen");
		pen.send("FFF6", "04 41 0C 00");

		// Losing a paired pen takes the auto-reconnect path.
		pen.goOutOfRange();

		assertTrue(host.received("deviceConnectionStatusChanged", "OIDPen,connectionState_LostConnection"));
		assertTrue(host.received("deviceAutoReconnecting", "OIDPen"));
		pen.comeInRange();
		Host.idle();
		assertTrue(pen.isConnected());
		// Pairing comes back with the reconnection, with no second pairWith.
		assertEquals(2, host.times("devicePaired", "OIDPen"));
		host.game.getConnectionStatus();
		assertTrue(host.received("connectionStatusChanged", "connectionState_Paired"));
	}

	@Test
	public void reconnectToConnectsAPenThatWasConnected()
	{
		connect();
		host.game.disconnectFrom("OIDPen");

		host.game.reconnectTo("OIDPen");
		Host.idle();

		assertTrue(pen.isConnected());
		assertEquals(2, host.times("deviceConnected", "OIDPen"));
	}

	@Test
	public void reconnectToAfterALinkLostDuringDiscoveryConnects()
	{
		connect();
		host.game.disconnectFrom("OIDPen");
		// The FFF6 subscription goes unanswered, so the reconnection stalls in discovery, where
		// the link is then lost.
		pen.leaveUnanswered("FFF6");
		host.game.reconnectTo("OIDPen");
		Host.idle();
		pen.goOutOfRange();

		host.game.reconnectTo("OIDPen");
		pen.comeInRange();
		Host.idle();

		assertEquals(2, host.times("deviceConnected", "OIDPen"));
	}

	@Test
	public void reconnectToAPenNeverConnectedFails()
	{
		// Never connected, so nothing to reconnect.
		host.game.reconnectTo("OIDPen");

		assertTrue(host.received("connectionFailed", "OIDPen"));
	}

	@Test
	public void pairedPenReportsButtonsCodesAndBattery()
	{
		connect();
		host.game.pairWith("1234", "OIDPen");
		pen.send("FFF6", "04 41 0C 00");

		pen.send("FFF4", "01 01 01");
		pen.send("FFF4", "01 02 01");
		pen.send("FFF4", "01 02 03");
		// The four bytes are read as an unsigned little-endian number: 0x3039 = 12345, and FF FF
		// FF FF = 4294967295.
		pen.send("FFF4", "02 39 30 00 00");
		pen.send("FFF4", "02 FF FF FF FF");
		// 0x55 = 85.
		pen.send("2A1B", "55");

		assertTrue(host.received("buttonPress", "OIDPen,0,down"));
		// Button 0 up must be logged right before button 1 down.
		assertTrue(host.unityLog().contains("OIDManager buttonPress OIDPen,0,up" + System.lineSeparator() + "OIDManager buttonPress OIDPen,1,down"));
		assertTrue(host.received("buttonPress", "OIDPen,1,up"));
		assertTrue(host.received("oidCode", "OIDPen,12345"));
		assertTrue(host.received("oidCode", "OIDPen,4294967295"));
		assertTrue(host.received("batteryLevel", "OIDPen battery level 85"));
	}

	@Test
	public void buttonsAndCodesBeforePairingAreIgnored()
	{
		connect();

		// Before pairing, neither message may reach Unity.
		pen.send("FFF4", "01 01 01");
		pen.send("FFF4", "02 39 30 00 00");

		assertFalse(host.unityLog().contains("OIDManager buttonPress"));
		assertFalse(host.unityLog().contains("OIDManager oidCode"));
	}
}
