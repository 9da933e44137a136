/*
 * Wraps an internal smartcard object built from a Device and forwards connect, slot-status,
 * disconnect and APDU transmit calls to it. Before each of those four calls, the public
 * protocolData value is copied into the internal object, so a change made between calls takes
 * effect on the next call. closeDevice and finalize forward without that copy.
 */
package com.allafen.ktmykaddroid;

import java.io.IOException;

/**
 * Class that wraps the connection to the card reader and the APDU transmission.
 * 
 *
 */
public class Smartcard {


	com.allafen.ktmykaddroid.internal.Smartcard smartcardObj;

	/**
	 * Starts as an empty string in the constructor; any object stored here is passed on at the
	 * next forwarded call.
	 */
	public Object protocolData;
	public Smartcard(Device device) throws Exception
	{
		protocolData="";
		smartcardObj = new com.allafen.ktmykaddroid.internal.Smartcard(device);
		smartcardObj.protocolData = protocolData;
	}

	public byte[] cardConnect() throws Exception
	{
		smartcardObj.protocolData = protocolData;
		return smartcardObj.cardConnect();
	}
	public byte[] getSlotStatus() throws Exception
	{
		smartcardObj.protocolData = protocolData;
		return smartcardObj.getSlotStatus();
	}
	public void cardDisconnect() throws IOException
	{
		smartcardObj.protocolData = protocolData;
		smartcardObj.cardDisconnect();
		
	}

	public byte[] transmitAPDU(byte[] apduCmd) throws Exception
	{
		smartcardObj.protocolData = protocolData;
		return smartcardObj.transmitAPDU(apduCmd);
	}



	public void closeDevice()
	{
		smartcardObj.closeDevice();

	}

	// Closes the device when the instance is collected; errors are ignored
	@Override
	public void finalize()
	{
		// Nulling the reference after closing means a second finalize call does nothing, and any
		// close error is swallowed.
		try
		{
			if (smartcardObj!=null)
			{
				smartcardObj.closeDevice();
				smartcardObj=null;
			}
		}
		catch (Exception e) {}

	}
}
