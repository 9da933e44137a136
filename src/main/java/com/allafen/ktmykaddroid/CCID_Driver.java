package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.internal.RawStreamHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class CCID_Driver
implements IDriver
{
	com.allafen.ktmykaddroid.internal.CCID_Driver ccidObj;
	
	public CCID_Driver() throws Exception
	{
		ReflectionBridge.setField(this, -168936523, null);
		
		ReflectionBridge.setField(this, -168936523, ReflectionBridge.newInstance(-1106953194, null));
	}

	
	public byte[] unpack(byte[] apdu, byte header) throws Exception
	{
		return (byte[])ReflectionBridge.invokeMethod(ReflectionBridge.getField(this, -168936523), -823247849, new Object[] { apdu, Byte.valueOf(header) });
	}
	
	public byte[] pack(byte header, List<byte[]> apduSegments, HashMap<String, Object> data) throws IOException
	{
		return (byte[])ReflectionBridge.invokeMethod(ReflectionBridge.getField(this, -168936523), -1441055728, new Object[] { Byte.valueOf(header), apduSegments, data });
	}
	
	public void unpackStream(byte header, final byte[] apdu, RawStreamHandler h)
	{
	}
	
	public int getSequenceNo()
	{
		return ((Integer)ReflectionBridge.invokeMethod(ReflectionBridge.getField(this, -168936523), -172999663, null)).intValue();
	}

	  public void finalize()
	  {
	    try
	    {
	      if (ReflectionBridge.getField(this, -168936523) != null) {
	        ReflectionBridge.setField(this, -168936523, null);
	      }
	    }
	    catch (Exception e) {}
	  }
}
