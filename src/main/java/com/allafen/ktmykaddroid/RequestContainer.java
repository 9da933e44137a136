/*
 * Holds one card request or result: its request type, raw response bytes, the SW1 and SW2 status
 * bytes, its verification state and a list of option maps. Both constructors start with an empty
 * options list, and a no-argument instance reports NOT_VERIFIED.
 */
package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.enums.AUTHENTICATE_EF;
import com.allafen.ktmykaddroid.enums.REQUEST_TYPE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  RequestContainer is used when calling {@link MyKad#readJPN(List)} and {@link MyKad#verifySignature(List)}
 *
 */
public class RequestContainer {
	public AUTHENTICATE_EF isVerified;
	public byte[] rawData;
	public byte SW1, SW2;
	public REQUEST_TYPE type;
	public List<HashMap<String,Object>> options;
	
	public RequestContainer() {
		isVerified = AUTHENTICATE_EF.NOT_VERIFIED;
		rawData=null;
		options=null;
		if (options == null)
			options = new ArrayList<HashMap<String,Object>>();
	}
	
	/**
	 * The defaults are set first and then overwritten by the arguments, so a null isVerified
	 * argument leaves the field null rather than NOT_VERIFIED.
	 */
	public RequestContainer(REQUEST_TYPE _type,byte[] _rawData,byte sw1,byte sw2,AUTHENTICATE_EF isVerified )
	{
		rawData=null;
		options = new ArrayList<HashMap<String,Object>>();
		this.isVerified = AUTHENTICATE_EF.NOT_VERIFIED;
		this.type=_type;
		this.rawData = _rawData;
		this.SW1=sw1;
		this.SW2=sw2;
		this.isVerified = isVerified;
	}
}
