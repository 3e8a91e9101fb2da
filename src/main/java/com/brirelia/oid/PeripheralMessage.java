package com.brirelia.oid;

import java.math.BigInteger;

//This class encapsulates the processing of data (packets) when read from the 
//peripheral device, so that they actually do something in the Unity code
// We use manual string parsing 
public class PeripheralMessage
{
	//This tells us what data structure that the packet is in
	public enum DataFormat
	{
		DataFormat_Data, 
		DataFormat_Event
	}

	/**
	 * Returns "ERROR" only for a value with no case, which the two current constants never are.
	 */
	public static String dataFormatDebugString(final DataFormat format)
	{
		String result = "ERROR";
		switch (format)
		{
			case DataFormat_Data: result = "DataFormat_Data"; break;
			case DataFormat_Event: result = "DataFormat_Event"; break;
			default: break;
		}
		
		return result;
	}
	
	//This tells us how to do something with the data
	public enum MessageType
	{
		MessageType_ButtonPress,
		MessageType_ButtonRelease,
		MessageType_CodeRead,
		MessageType_NameRecieved,
		MessageType_PasswordRecieved,
		MessageType_PairingSuccessful,
		MessageType_PairingFailed,
		MessageType_RenameSuccessful,
		MessageType_RenameFailed,
		MessageType_RePinSuccessful,
		MessageType_RePinFailed,
		MessageType_Unknown,
		MessageType_Error
	};
	
	public MessageType messageType() 
	{ 
		return messageType; 
	}
	
	public String message() 
	{ 
		return message; 
	}
	
	public String hex() 
	{ 
		return hex; 
	}
	
	public int result() 
	{ 
		return result; 
	}
	
	//constructor
	
	public PeripheralMessage(byte[] data, DataFormat format)
	{
		// The array is kept, not copied. Event packets need at least two bytes, and the 0x41
		// branch needs four. Data packets need at least two bytes, because the 0x01 branch reads
		// bytes[1].
		bytes = data;
		length = bytes.length;
		end = length - 1;
		
		// used for building the hex string; a password event's bytes stay out of it
		storeHex();
		if (format == DataFormat.DataFormat_Event && bytes[1] == 0x46)
			hex = "***";
		
		UnityMessenger.message(String.format("Creating peripheral message of format %s with hex value %s", dataFormatDebugString(format), hex));
		
		messageType = MessageType.MessageType_Unknown;
		formatType = format;

		if( format == DataFormat.DataFormat_Event)
		{
			// In event packets the type is in byte 1. Byte 0 is the length that decodeMessage
			// reads.
			switch(bytes[1])
			{
				case 0x41:
				{
					if(bytes[2] == 0x0C)
					{
						if(bytes[3] == 0x00)
						{
							messageType = MessageType.MessageType_PairingSuccessful;
						}
						else
						{
							messageType = MessageType.MessageType_PairingFailed;
						}
						message = "Device paired";
					}
					else if(bytes[2] == 0x02)
					{
						if(bytes[3] == 0x00)
						{
							messageType = MessageType.MessageType_RenameSuccessful;
						}
						else
						{
							messageType = MessageType.MessageType_RenameFailed;
						}
					}
					else if(bytes[2] == 0x09)
					{
						if(bytes[3] == 0x00)
						{
							messageType = MessageType.MessageType_RePinSuccessful;
						}
						else
						{
							messageType = MessageType.MessageType_RePinFailed;
						}
					}
					else
					{
						messageType = MessageType.MessageType_Error;
						// The %02X conversion of a Byte adds 256 to negative values, so 0xF0
						// prints "F0", not "-10".
						message = String.format("Unknown Result Code %02X", bytes[2]);
					}
					break;
				}
				case 0x46:
				{
					messageType = MessageType.MessageType_PasswordRecieved;
					message = decodeMessage(true);
					break;
				}
				case 0x49:
				{
					messageType = MessageType.MessageType_NameRecieved;
					message = decodeMessage(false);
					break;
				}
				default: //TODO: implement decoding of more event types
				{
					UnityMessenger.warningMessage("PeripheralMessage received Event of unknown type " + new String(new byte[] { bytes[1] }));
					break;
				}
			}
		}
		else if (format == DataFormat.DataFormat_Data)
		{
			//map data packet types to enums
			switch(bytes[0])
			{
				case 0x01: //data packet indicating button was pressed
				{
					// The last byte, not a fixed index, tells press (0x01) from release (0x03).
					if(bytes[end] == 0x01)
					{
						messageType = MessageType.MessageType_ButtonPress;
					}
					else if(bytes[end] == 0x03)
					{
						messageType = MessageType.MessageType_ButtonRelease;
					}
					else
					{
						messageType = MessageType.MessageType_Error;
						message = String.format("Unknown button event %02X", bytes[end]);
						// Leaving here skips the two assignments below, so result stays 0.
						break;
					}
					// Widening sign-extends, so button byte 0x80 gives result -128 while message
					// shows "80".
					result = bytes[1];
					message = String.format("%X", bytes[1]);
					break;
				}
				case 0x02:
				{
					messageType = MessageType.MessageType_CodeRead;
					message = decodeCode();
					break;
					
				}
				default: //TODO: implement decoding of more data types
				{
					UnityMessenger.warningMessage("PeripheralMessage recieved Data of unknown type " + new String(new byte[] { bytes[0] }));
					break;
				}
			}
		}
		else
		{
			messageType = MessageType.MessageType_Error;
			message = String.format("Cannot process peripheral message of type %d", format);
		}
	}
	
	//functional methods
	
	//used to convert the bytes which make up the packet into a string 
	//so that they can be displayed in debug messages 
	private void storeHex()
	{
		// Each byte takes three characters ("0A "), so the capacity only sets the start size.
		StringBuilder builder = new StringBuilder(length);
		for (byte byteChar : bytes)
			builder.append(String.format("%02X ", byteChar));
			
		hex = builder.toString();
	}
	
	//ditto storeHex, but for the actual message portions of the packet	
	private String decodeMessage(boolean isPassword)
	{
		String messageHex;

		//get length
		messageHex = String.format("0x%X", bytes[0]);
			
		// Byte 0 counts the two header bytes as well. A length of 0x07 in a 10-byte packet gives
		// min(5, 8) = 5 characters, from bytes 2..6. The clamp below turns a length byte under 2
		// into an empty string.
		int stringLength = Math.min(((Integer.decode(messageHex)) - 2), length - 2);
		if (stringLength < 0)
		{
			stringLength = 0;
		}

		StringBuilder builder = new StringBuilder(stringLength);
		for(int i = 0; i < stringLength; ++i)
		{
			messageHex = String.format("0x%X", bytes[i + 2]);
			int hexInt = Integer.decode(messageHex);
			
			if(isPassword)
			{
				// Each byte becomes its decimal digits with no separator, so 0x01 0x02 0x03 gives
				// "123".
				builder.append(String.format("%d", hexInt));
			}
			else
			{
				// Byte values 0..255 become the chars with those code points, one char per byte.
				builder.append((char)hexInt);
			}
		}
			
		// Passwords are masked in the log. Names are printed.
		UnityMessenger.message("decodeMesage " + (isPassword ? "***" : builder.toString()));
		return builder.toString();
	}
	
	
	//ditto storeHex, but for the codes read by the scanner
	private String decodeCode()
	{
		StringBuilder builder = new StringBuilder(end);
			
		//first byte is in index 0
		//last byte is at index (end - 1)
		//get the hex values in the opposite order so they can be decoded correctly
		for(int i = end; i >= 1; --i)
		{
			String byteHex = String.format("%02X", bytes[i]);
			builder.append(byteHex);
		}
			
		// Read unsigned and of any length: a top byte of 0x80 or more, or a fifth code byte,
		// would not fit an int
		BigInteger intVal = new BigInteger(builder.toString(), 16);
			
		UnityMessenger.message(String.format("decodeCode hex string %s to %d", builder.toString(), intVal));
		
		// result carries the code (its low 32 bits), or the button id for button packets, and is 0
		// for everything else.
		result = intVal.intValue();
		return String.format("%d", intVal);
	}
	
	//Debug info about messages from the peripheral
	public String messageTypeString()
	{
		String messageTypeString = "UNKNOWN";

	    switch (this.messageType) {
			case MessageType_ButtonPress:       { messageTypeString = "buttonPress"; break;}
			case MessageType_ButtonRelease:     { messageTypeString = "buttonRelease"; break;}
			case MessageType_CodeRead:          { messageTypeString = "codeRead"; break;}
			case MessageType_NameRecieved:      { messageTypeString = "nameRecieved"; break;}
			case MessageType_PasswordRecieved:  { messageTypeString = "passwordRecieved"; break;}
			case MessageType_PairingSuccessful: { messageTypeString = "pairingSuccessful"; break;}
			case MessageType_PairingFailed:     { messageTypeString = "pairingFailed"; break;}
			case MessageType_RenameSuccessful:  { messageTypeString = "renameSuccessful"; break;}
			case MessageType_RenameFailed:      { messageTypeString = "renameFailed"; break;}
			case MessageType_RePinSuccessful:   { messageTypeString = "rePinSuccessful"; break;}
			case MessageType_RePinFailed:       { messageTypeString = "rePinFailed"; break;}
			case MessageType_Error:             { messageTypeString = "ERROR"; break;}
			// MessageType_Unknown has no case and reports "UNKNOWN".
			default: break;
		}
		
		String dataTypeString = "UNKNOWN";
		
		switch(this.formatType)
		{
			case DataFormat_Data:		{ dataTypeString = "Data"; break; }
			case DataFormat_Event:		{ dataTypeString = "Event"; break; }
			default: break;		
		}
		
		return String.format("%s[%s]", messageTypeString, dataTypeString);
	}
	
	//Member Variables
	public MessageType messageType;
	public DataFormat formatType;
		
	private String message;				// debug message
	private String hex;					// Debug hex string of bytes
	
	private int result; 	

	private final byte[] bytes;
	private final int length;
	private final int end;
}
