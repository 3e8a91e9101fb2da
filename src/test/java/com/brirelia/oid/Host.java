package com.brirelia.oid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's part: starts the manager's service, binds it as Android does for
 * UnityBinding, and launches the activity. What reaches Unity is kept as printed lines.
 */
public class Host
{
	private static final PrintStream console = System.out;

	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();

	public final UnityBinding game;

	public Host()
	{
		System.setOut(new PrintStream(unity, true)
		{
			@Override
			public void println(String line)
			{
				super.println(line);
				console.println(line);
			}
		});

		Application application = RuntimeEnvironment.getApplication();
		BluetoothCentralManager manager = Robolectric.setupService(BluetoothCentralManager.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
			new ComponentName(application, BluetoothCentralManager.class), manager.onBind(null));

		game = Robolectric.setupActivity(UnityBinding.class);
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void setBluetoothOn(boolean on)
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	// Bluetooth on, the game initialized and scanning, and a pen in range
	public Pen scanForPen(String address, String name)
	{
		setBluetoothOn(true);
		game.initalize();
		Pen pen = new Pen(address, name);
		game.startScan();
		pen.comeInRange();
		return pen;
	}

	// Whether Unity received this message: its method and text
	public boolean received(String method, String text)
	{
		return unity.toString().contains("OIDManager " + method + " " + text + System.lineSeparator());
	}

	// How many times Unity received this message
	public int times(String method, String text)
	{
		return unityLog().split("OIDManager " + method + " " + text + System.lineSeparator(), -1).length - 1;
	}

	public String unityLog()
	{
		return unity.toString();
	}
}
