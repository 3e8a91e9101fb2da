/*
 * Tests start-up and the activity's own behaviour with no pen: the Bluetooth support and power
 * checks at initalize, the enable request and its answer, an empty connection status, low memory,
 * and opening links. Each test builds a fresh Host, which starts the service and the activity.
 */
package com.brirelia.oid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class SetUpTest
{
	@Test
	public void initalizeWithoutBluetoothReportsUnsupported()
	{
		// Set before the Host is built, so the adapter lookup finds none.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Host host = new Host();

		host.game.initalize();

		assertTrue(host.received("bluetoothUnsupported", ""));
		assertFalse(host.unityLog().contains("managerStateChanged"));
	}

	@Test
	public void initalizeWithBluetoothOffAsksToTurnItOn()
	{
		Host host = new Host();

		// Nothing has turned Bluetooth on, so the state is PoweredOff and the request goes out.
		host.game.initalize();

		assertTrue(host.received("managerStateChanged", "managerState_PoweredOff"));
		ShadowActivity.IntentForResult request = shadowOf(host.game).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(BluetoothCentralManager.REQUEST_ENABLE_BT, request.requestCode);
	}

	@Test
	public void testBTEnabledReportsPoweredOnWithoutAsking()
	{
		Host host = new Host();
		host.game.initalize();
		// Takes the request made by initalize, so the later null check sees only new requests.
		shadowOf(host.game).getNextStartedActivityForResult();
		Host.setBluetoothOn(true);

		host.game.testBTEnabled();

		assertTrue(host.received("managerStateChanged", "managerState_PoweredOn"));
		// With Bluetooth on, no second request is made.
		assertEquals(null, shadowOf(host.game).getNextStartedActivityForResult());
	}

	@Test
	public void userTurningBluetoothOnIsReported()
	{
		Host host = new Host();
		host.game.initalize();
		Intent request = shadowOf(host.game).getNextStartedActivityForResult().intent;

		// Turned on before the result arrives, since the state reported is read from the adapter.
		Host.setBluetoothOn(true);
		shadowOf(host.game).receiveResult(request, Activity.RESULT_OK, null);

		assertTrue(host.received("managerStateChanged", "managerState_PoweredOn"));
	}

	@Test
	public void getConnectionStatusWithNoPenIsDisconnected()
	{
		Host host = new Host();

		host.game.getConnectionStatus();

		// No pens, so Disconnected.
		assertTrue(host.received("connectionStatusChanged", "connectionState_Disconnected"));
	}

	@Test
	public void lowMemoryWarnsUnity()
	{
		Host host = new Host();

		host.game.onLowMemory();

		assertTrue(host.received("memoryWarning", "Low Memory Warning Recieved"));
	}

	@Test
	public void onlyTheJoinLinkOpensTheGame()
	{
		Host host = new Host();

		host.game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://other.example/join")));
		// Only this link reaches Unity; the other must leave no trace in the log.
		host.game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/join?room=7")));

		assertTrue(host.received("openGameLink", "http://game.example/join?room=7"));
		assertFalse(host.unityLog().contains("other.example"));
	}

	@Test
	public void joinLinkThatLaunchesTheGameOpensIt()
	{
		Host host = new Host();

		// The link comes as the launching intent of a second activity.
		Robolectric.buildActivity(UnityBinding.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/join?room=7"))).setup();

		assertTrue(host.received("openGameLink", "http://game.example/join?room=7"));
	}
}
