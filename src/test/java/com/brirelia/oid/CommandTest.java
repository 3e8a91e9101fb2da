/*
 * Tests the commands sent to a connected pen. Each test starts with a pen found by a scan and
 * connected, calls a UnityBinding command, and checks the bytes written to the pen with
 * lastWritten. It then answers with a notification on FFF6 through send and checks the messages
 * that reached Unity.
 */
package com.brirelia.oid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTest
{
	private Host host;
	private Pen pen;

	@Before
	public void connectPen()
	{
		host = new Host();
		pen = host.scanForPen("00:11:22:33:44:55", "OIDPen");
		host.game.connectTo("OIDPen");
		// Runs the posted connection and the discovery chain, so the pen is linked before each
		// test.
		Host.idle();
	}

	@Test
	public void pairWithSendsThePinAndPairs()
	{
		host.game.pairWith("1234", "OIDPen");

		// The pin digits 1, 2, 3, 4 go out one byte each after the first two bytes.
		assertEquals("06 0C 01 02 03 04", pen.lastWritten());
		pen.send("FFF6", "04 41 0C 00");
		assertTrue(host.received("devicePaired", "OIDPen"));
		assertTrue(host.received("deviceConnectionStatusChanged", "OIDPen,connectionState_Paired"));
	}

	@Test
	public void refusedPairingFallsBackToConnected()
	{
		host.game.pairWith("9999", "OIDPen");

		// The same reply as in the successful pairing except for a last byte of 01, which must
		// count as a refusal.
		pen.send("FFF6", "04 41 0C 01");

		assertTrue(host.received("pairingFailed", "OIDPen"));
		assertFalse(host.received("devicePaired", "OIDPen"));
		host.game.getConnectionStatus();
		assertTrue(host.received("connectionStatusChanged", "connectionState_Connected"));
	}

	@Test
	public void setPasswordOfAsksForTheNewPin() throws InterruptedException
	{
		host.game.setPasswordOf("OIDPen", "4321");

		assertEquals("06 09 04 03 02 01", pen.lastWritten());
		pen.send("FFF6", "04 41 09 00");
		// No idle is called here, so the follow-up pin read is waited for in real time.
		Thread.sleep(1300);
		assertEquals("02 0A", pen.lastWritten());
		pen.send("FFF6", "06 46 04 03 02 01");
		assertTrue(host.received("pinRecieved", "OIDPen,4321"));
	}

	@Test
	public void getPasswordOfReportsThePin()
	{
		host.game.getPasswordOf("OIDPen");

		assertEquals("02 0A", pen.lastWritten());
		pen.send("FFF6", "06 46 01 02 03 04");
		assertTrue(host.received("pinRecieved", "OIDPen,1234"));
		// No log line may hold the pin, either as decimal text or as the bytes sent.
		ShadowLog.getLogs().forEach(log -> assertFalse(log.msg, log.msg.contains("1234") || log.msg.contains("01 02 03 04")));
	}

	@Test
	public void setNameOfRenamesThePen() throws InterruptedException
	{
		host.game.setNameOf("OIDPen", "Pen2");

		// "Pen2" is written as its ASCII bytes 50 65 6E 32.
		assertEquals("06 02 50 65 6E 32", pen.lastWritten());
		pen.send("FFF6", "04 41 02 00");
		Thread.sleep(500);
		assertEquals("02 0B", pen.lastWritten());
		pen.send("FFF6", "06 49 50 65 6E 32");
		assertEquals(1, host.times("nameRecieved", "Pen2,OIDPen"));

		// The pen is now found only by its new name.
		host.game.getPasswordOf("Pen2");
		assertEquals("02 0A", pen.lastWritten());
	}

	@Test
	public void getNameOfReportsTheName()
	{
		host.game.getNameOf("OIDPen");

		assertEquals("02 0B", pen.lastWritten());
		pen.send("FFF6", "08 49 4F 49 44 50 65 6E");
		assertTrue(host.received("nameRecieved", "OIDPen,OIDPen"));
	}

	@Test
	public void failedRenameAndRePinAreErrors()
	{
		host.game.setNameOf("OIDPen", "Pen2");
		pen.send("FFF6", "04 41 02 01");
		host.game.setPasswordOf("OIDPen", "4321");
		pen.send("FFF6", "04 41 09 01");

		// The error carries the reply bytes, each followed by a space.
		assertTrue(host.received("error", "OIDPen: Error updating name [04 41 02 01 ]"));
		assertTrue(host.received("error", "OIDPen: Error updating pin [04 41 09 01 ]"));
	}

	@Test
	public void commandToAPenThatCannotTakeOneIsAnError()
	{
		host.game.disconnectFrom("OIDPen");

		host.game.getNameOf("OIDPen");
		host.game.setPasswordOf("NoSuchPen", "4321");
		// Same condition as the other commands, but reported as pairingFailed.
		host.game.pairWith("1234", "OIDPen");

		assertTrue(host.received("error", "OIDPen cannot take a command"));
		assertTrue(host.received("error", "NoSuchPen cannot take a command"));
		assertTrue(host.received("pairingFailed", "OIDPen"));
	}
}
