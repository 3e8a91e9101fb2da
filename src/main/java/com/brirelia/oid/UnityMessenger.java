/*
 * Sends events and log text to the Unity scene object OIDManager by calling a named Unity method
 * with a single string argument. Every public method picks a Unity method name, packs its
 * arguments into one string (usually comma-separated, device name first), and goes through
 * UNITY_SEND_MESSAGE, which logs the call to the Android log before sending it.
 */
package com.brirelia.oid;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityMessenger
{
	/**
	 * Name of the GameObject in the Unity scene that receives every message, so it must match that
	 * object's name exactly.
	 */
	private static final String UNITY_MANAGER = "OIDManager";

	// Call the method named in "methodName" on the Unity object UNITY_MANAGER
	// with the string in "data" as its parameter	
	private static void UNITY_SEND_MESSAGE(String methodName, String data)
	{
		// Logs each payload before sending, a PIN masked.
		Log.i(UnityBinding.DEBUG_TAG, "Sending Unity message " +  methodName + "(" + (methodName.equals("pinRecieved") ? "***" : data) + ")");

		// UnitySendMessage carries exactly one string, which is why multi-value events are joined
		// into a single payload.
		UnityPlayer.UnitySendMessage(UNITY_MANAGER, methodName, data);
	}

	public static void errorMessage(String errorString)
	{
		UNITY_SEND_MESSAGE("error", errorString);
	}

	public static void warningMessage(String warningString)
	{
		UNITY_SEND_MESSAGE("warning", warningString);
	}

	public static void message(String messageString)
	{
        UNITY_SEND_MESSAGE("message", messageString);
	}

	public static void bluetoothUnsupported()
	{		
		// An empty payload is sent because the call still needs a string argument.
		UNITY_SEND_MESSAGE("bluetoothUnsupported", "");
	}

    public static void connectionFailed(String deviceName)
    {
        UNITY_SEND_MESSAGE("connectionFailed", deviceName);
    }

    public static void pairingFailed(String deviceName)
    {
        UNITY_SEND_MESSAGE("pairingFailed", deviceName);
    }

	public static void managerStateChanged(String state)
	{
		UNITY_SEND_MESSAGE("managerStateChanged", state);
	}

	public static void connectionStatusChanged(String state)
	{
		UNITY_SEND_MESSAGE("connectionStatusChanged", state);
	}
	
	public static void deviceConnectionStatusChanged(String deviceName, String state)
	{
		// For example, device "Pad1" in state "connected" gives the payload "Pad1,connected".
		UNITY_SEND_MESSAGE("deviceConnectionStatusChanged", String.format("%s,%s", deviceName, state));
	}

	public static void deviceFound(String deviceName)
	{
		UNITY_SEND_MESSAGE("deviceFound", deviceName);
	}

	public static void deviceConnected(String deviceName)
	{
		UNITY_SEND_MESSAGE("deviceConnected", deviceName);
	}
	
    public static void devicePaired(String deviceName)
    {
        UNITY_SEND_MESSAGE("devicePaired", deviceName);
    }

	public static void deviceDisconnected(String deviceName)
	{
		UNITY_SEND_MESSAGE("deviceDisconnected", deviceName);
	}
	
	public static void deviceTimedOut(String deviceName)
	{
		UNITY_SEND_MESSAGE("deviceTimedOut", deviceName);
	}

	public static void deviceAutoReconnecting(String deviceName)
	{ 
		UNITY_SEND_MESSAGE("deviceAutoReconnecting", deviceName);
	}

	public static void batteryLevelFor(String batteryLevel, String deviceName)
	{
		// Unlike the other events this is not comma-separated: level "80" for "Pad1" gives "Pad1
		// battery level 80".
		UNITY_SEND_MESSAGE("batteryLevel", String.format("%s battery level %s", deviceName, batteryLevel));
	}

	public static void nameRecieved(String newName, String deviceName)
	{
		// The order here is new name first and device second, the reverse of the other two-value
		// events.
		UNITY_SEND_MESSAGE("nameRecieved", String.format("%s,%s", newName, deviceName));
	}

	public static void pinRecievedFor(String password, String deviceName)
	{ 
		// The Unity method name "pinRecieved" must match the masking check in UNITY_SEND_MESSAGE,
		// or the PIN is written to the log in plain text.
		UNITY_SEND_MESSAGE("pinRecieved", String.format("%s,%s", deviceName, password));
	}
	
	public static void oidCodeFrom(String OIDcode, String deviceName)
	{
		UNITY_SEND_MESSAGE("oidCode", String.format("%s,%s", deviceName, OIDcode));
	}
	
	public static void buttonStateFrom(String buttonEvent, String buttonState, String deviceName)
	{
		// Both presses and releases go to the Unity method "buttonPress", and the payload is the
		// device name, then the event, then the state.
		UNITY_SEND_MESSAGE("buttonPress",  String.format("%s,%s,%s", deviceName, buttonEvent,buttonState));
	}

	public static void LowMemoryEncountered()
	{
		UNITY_SEND_MESSAGE("memoryWarning", "Low Memory Warning Recieved");
	}

	public static void pushNotificationReceived(String data)
	{
		UNITY_SEND_MESSAGE("pushNotificationReceived", data);
	}
	
	public static void openGameLink(String url)
	{
		UNITY_SEND_MESSAGE("openGameLink", url);
	}
}
