package com.brirelia.oid;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// Helper class that turns short service and characteristic ids into full UUIDs for the GATT profile. 
public class UUIDHelper
{
	// constants
	final static String PATTERN                  = "0000%s-0000-1000-8000-00805f9b34fb";
	/**
	 * With PATTERN these give Bluetooth Base UUIDs: "2902" becomes
	 * "00002902-0000-1000-8000-00805f9b34fb". 2902 is the standard Client Characteristic
	 * Configuration descriptor.
	 */
	final static String CLIENT_CONFIG            = "2902";
	final static String LINK_LOSS_SERVICE        = "1803";
	final static String IMMEDIATE_ALERT_SERVICE  = "1802";
	final static String DATA_READ_SERVICE        = "FFF0";
	final static String BATTERY_LEVEL_SERVICE    = "180F";
	final static String OBLE_DATA_OUT_CHAR       = "FFF3";
	final static String OBLE_DATA_IN_CHAR        = "FFF4";
	final static String OBLE_CMD_CHANNEL_CHAR    = "FFF5";
	final static String OBLE_EVENT_CHANNEL_CHAR  = "FFF6";
	final static String ALERT_LEVEL_CHAR         = "2A06";
	final static String BATTERY_LEVEL_STATE_CHAR = "2A1B";

	//This UUID is the Scanning service id
	public final static UUID SCANNING_UUID              = UUID.fromString("fffffef0-0000-1000-8000-00805f9b34fb");
	/**
	 * Static fields are initialised in textual order. These UUIDs must stay above
	 * READ_CHARACTERISTICS and DEBUG_NAMES_BY_UUID, or those would be filled with nulls.
	 */
	public final static UUID CLIENT_CONFIG_UUID         = GetUUID(GetUUIDName(CLIENT_CONFIG));	
	public final static UUID LINK_LOSS_SERVICE_UUID     = GetUUID(GetUUIDName(LINK_LOSS_SERVICE));
	public final static UUID IMMEDIATE_ALERT_SERVICE_UUID = GetUUID(GetUUIDName(IMMEDIATE_ALERT_SERVICE));
	public final static UUID DATA_READ_SERVICE_UUID     = GetUUID(GetUUIDName(DATA_READ_SERVICE)); 
	public final static UUID BATTERY_LEVEL_SERVICE_UUID = GetUUID(GetUUIDName(BATTERY_LEVEL_SERVICE));

	// Characteristics needed to read data
	final static UUID OBLE_DATA_OUT_CHAR_UUID           = GetUUID(GetUUIDName(OBLE_DATA_OUT_CHAR));
	final static UUID OBLE_DATA_IN_CHAR_UUID            = GetUUID(GetUUIDName(OBLE_DATA_IN_CHAR));	
	final static UUID OBLE_CMD_CHANNEL_CHAR_UUID        = GetUUID(GetUUIDName(OBLE_CMD_CHANNEL_CHAR));
	final static UUID OBLE_EVENT_CHANNEL_CHAR_UUID      = GetUUID(GetUUIDName(OBLE_EVENT_CHANNEL_CHAR));
	final static UUID ALERT_LEVEL_CHAR_UUID             = GetUUID(GetUUIDName(ALERT_LEVEL_CHAR));
	final static UUID BATTERY_LEVEL_STATE_CHAR_UUID     = GetUUID(GetUUIDName(BATTERY_LEVEL_STATE_CHAR));	

	// Collection of Services and Characteristics that we need to read	
	public static final ArrayList<Pair<UUID, UUID>> READ_CHARACTERISTICS = new ArrayList<Pair<UUID, UUID>>(){
		// Double-brace initialisation makes an anonymous subclass of a Serializable class, hence
		// its own serialVersionUID.
		private static final long serialVersionUID = -5551392981808607413L; 
	{
		add(new Pair<UUID, UUID>(DATA_READ_SERVICE_UUID, OBLE_DATA_OUT_CHAR_UUID));     
		add(new Pair<UUID, UUID>(DATA_READ_SERVICE_UUID, OBLE_DATA_IN_CHAR_UUID));		   
		add(new Pair<UUID, UUID>(DATA_READ_SERVICE_UUID, OBLE_CMD_CHANNEL_CHAR_UUID));	   
		add(new Pair<UUID, UUID>(DATA_READ_SERVICE_UUID, OBLE_EVENT_CHANNEL_CHAR_UUID));   
		add(new Pair<UUID, UUID>(BATTERY_LEVEL_SERVICE_UUID, BATTERY_LEVEL_STATE_CHAR_UUID));    
		add(new Pair<UUID, UUID>(LINK_LOSS_SERVICE_UUID, ALERT_LEVEL_CHAR_UUID));
	}};

	// Takes a service or characteristic string and returns the full UUID string
	public static String GetUUIDName(String hex)
	{
		// The id must be exactly four hex digits, or the result is not a valid UUID string.
		return String.format(PATTERN, hex);
	}

	// Converts a UUID string into an actual java.util.UUID object
	public static UUID GetUUID(String hex)
	{
		return UUID.fromString(hex);
	}
	
	// Used for debug purposes to get the full readable string of a UUID 
	public static String getCharacteristicName(UUID characteristicUUID)
	{
        // UUIDs missing from the map fall back to their standard string form.
        String result = DEBUG_NAMES_BY_UUID.get(characteristicUUID);
        if (result == null) 
		{
            result = characteristicUUID.toString();
        }

        return result;
    }
 
	//Associates particular characteristics with a useful string for debugging 
	static final Map<UUID, String> DEBUG_NAMES_BY_UUID = new HashMap<UUID, String>()
	{ private static final long serialVersionUID = -6083290060440240942L; {

	    put(OBLE_DATA_OUT_CHAR_UUID, 	   "Data Out Characteristic");
		put(OBLE_DATA_IN_CHAR_UUID,        "Data In Characteristic");
		put(OBLE_CMD_CHANNEL_CHAR_UUID,    "Command Channel Characteristic");
		put(OBLE_EVENT_CHANNEL_CHAR_UUID,  "Event Channel Characteristic");
		put(BATTERY_LEVEL_STATE_CHAR_UUID, "Battery Level Characteristic");
		put(ALERT_LEVEL_CHAR_UUID,         "Alert Level Characteristic (RSSI)");	
	}};
}
