/*
 * Binds the Unity activity to the BluetoothCentralManager service on creation, keeps the bound
 * service in a static field, and forwards each Unity call to it after logging the call through
 * UnityMessenger. Binding is asynchronous: the field stays null until onServiceConnected runs, and
 * every forwarding method quietly does nothing but log while it is null, including calls that
 * arrive before the bind completes. The activity also checks the launch intent and every later
 * intent for a join link and passes it to Unity.
 */
package com.brirelia.oid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityBinding extends UnityPlayerNativeActivity
{	
	public static final String DEBUG_TAG = "OIDAndroid";
	
	/**
	 * Set in onCreate, and because it is static it always holds the most recently created
	 * instance.
	 */
	public static Activity currentActivity;
	/**
	 * Written only by the serviceConnection callbacks, so it is non-null only between
	 * onServiceConnected and onServiceDisconnected.
	 */
	private static BluetoothCentralManager bluetoothManager;
	
	/**
	 * Static, so there is one connection shared by all instances, and each callback overwrites the
	 * single static bluetoothManager.
	 */
	private static final ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iService)
		{
			UnityMessenger.message("Connected to BluetoothCentralManager Service");
			// The binder has to be the service's LocalBinder, or this cast throws; getService
			// returns the instance that all the forwarding methods call.
			bluetoothManager = ((BluetoothCentralManager.LocalBinder) iService).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			UnityMessenger.message("Disconnected from BluetoothCentralManager Service");
			// Clearing the field turns later Unity calls into log-only no-ops until the service
			// connects again.
			bluetoothManager = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		currentActivity = this;

		Intent gattServiceIntent = new Intent(this, BluetoothCentralManager.class);

		// BIND_AUTO_CREATE starts the service if it is not running. A true result only means the
		// bind request was accepted, and the manager itself arrives later through
		// onServiceConnected.
		boolean result = bindService(gattServiceIntent, serviceConnection, Activity.BIND_AUTO_CREATE);
		
		if(!result)
		{
			UnityMessenger.message("Could not Bind BluetoothCentralManager Service");
		}
		else
		{
			UnityMessenger.message("Creating BluetoothCentralManager Service");
		}

		// A join link can also be what launched the game
		handleURI(getIntent());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Only the enable-Bluetooth request is handled here, and resultCode is not checked, so
		// setBTEnabled runs whether the user accepted or declined.
		if(  bluetoothManager != null &&
			(requestCode == BluetoothCentralManager.REQUEST_ENABLE_BT) )
		{
			bluetoothManager.setBTEnabled();
		}
	}

	@Override
	public void onLowMemory()
	{
		UnityMessenger.LowMemoryEncountered();
	}
	
	@Override
    protected void onNewIntent(Intent intent) 
	{
        super.onNewIntent(intent);

        handleURI(intent);
    }
	
    private void handleURI(Intent intent)
    {
        // getData returns null for an intent with no data, such as a plain launcher start.
        Uri uri = intent.getData(); // Null checked later.

        if(uri != null && uri.toString().startsWith("http://game.example/join"))
        {     
            UnityMessenger.openGameLink(uri.toString());
        }
    }

	// All methods take String parameters since they are called from Unity

	public void initalize()
	{
		UnityMessenger.message(String.format("%s called", "initalize"));

		if( bluetoothManager != null)
		{
			// The manager receives this activity rather than an application context.
			bluetoothManager.initialize(this);
		}
	}
	
	public void testBTEnabled()
	{
		UnityMessenger.message(String.format("%s called", "testBt"));

		if( bluetoothManager != null)
		{
			bluetoothManager.testBTEnabled();
		}
	}

	public void startScan()
	{
		UnityMessenger.message(String.format("%s called", "startScan"));

		if( bluetoothManager != null)
		{
			bluetoothManager.startScan();
		}
	}

	public void stopScan()
	{
		UnityMessenger.message(String.format("%s called", "stopScan"));

		if( bluetoothManager != null)
		{
			bluetoothManager.stopScan();
			// Runs only after stopScan, so the clear does not race a scan that is still reporting
			// devices.
			bluetoothManager.ClearDiscoveredList();
		}
	}

	public void disconnectFrom(String deviceName)
	{
		UnityMessenger.message(String.format("%s recieved parameter deviceName: %s", "disconnectFrom", deviceName));

		if(bluetoothManager != null)
		{
			bluetoothManager.disconnect(deviceName);
		}
	}

	public void disconnectAll()
	{
		UnityMessenger.message(String.format("%s called", "disconnectAll"));

		if (bluetoothManager != null)
		{
			bluetoothManager.disconnectAllDevices();
		}
	}

	public void getConnectionStatus()
	{
		UnityMessenger.message(String.format("%s called", "getConnectionStatus"));

		if (bluetoothManager != null)
		{
			bluetoothManager.reportConnectionState();
		}
	}

	public void connectTo(String deviceName)
	{
		UnityMessenger.message(String.format("%s recieved parameter deviceName:%s", "connectTo", deviceName));

		if (bluetoothManager != null)
		{
			bluetoothManager.tryConnectToPeripheral(deviceName);
		}
	}

	public void reconnectTo(String deviceName)
	{
		UnityMessenger.message(String.format("%s recieved parameter deviceName:%s", "reconnectTo", deviceName));

        if (bluetoothManager != null)
        {
            bluetoothManager.reconnectToPeripheral(deviceName);
        }
    }
	
	public void pairWith(String password, String deviceName)
	{
		// The password is replaced by "***" so it never reaches the log.
		UnityMessenger.message(String.format("%s recieved parameters deviceName:%s, password:%s", "pairWith", deviceName, "***"));
	
		if (bluetoothManager != null)
		{
			bluetoothManager.pairtoPeripheral(password, deviceName);
		}
	}
 
	public void cancelPendingConnectionTo(String deviceName)
	{
		UnityMessenger.message(String.format("%s recieved parameter deviceName:%s", "cancelPendingConnectionTo", deviceName));

		if (bluetoothManager != null)
		{
			bluetoothManager.cancelPendingConnection(deviceName);
		}
	}

	public void setPasswordOf(String deviceName, String newPassword)
	{
		UnityMessenger.message(String.format("%s recieved parameters deviceName:%s, password:%s", "setPasswordOf", deviceName, "***"));

		if (bluetoothManager != null)
		{
			// Unity passes the device name first, but the manager takes the new password first, so
			// the arguments are swapped here.
			bluetoothManager.setPasswordOfPeripheral(newPassword, deviceName);
		}
	}

	public void setNameOf(String deviceName, String newName)
	{
		UnityMessenger.message(String.format("%s recieved parameters deviceName:%s, newName:%s", "setNameOf", deviceName, newName));

		if (bluetoothManager != null)
		{
			// Same swap as setPasswordOf: the new name goes first to the manager.
			bluetoothManager.setNameOfPeripheral(newName, deviceName);
		}
	}

	public void getPasswordOf(String deviceName)
	{
		UnityMessenger.message(String.format("%s recieved parameter deviceName:%s", "getPasswordOf", deviceName));

		if(bluetoothManager != null)
		{
			bluetoothManager.getPasswordOfPeripheral(deviceName);
		}
	}

	public void getNameOf(String deviceName)
	{
		UnityMessenger.message(String.format("%s recieved parameter deviceName:%s", "getNameOf", deviceName));

		if(bluetoothManager != null)
		{
			bluetoothManager.getNameOfPeripheral(deviceName);
		}
	}
}
