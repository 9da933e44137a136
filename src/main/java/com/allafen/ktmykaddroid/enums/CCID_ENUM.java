/*
 * Byte constants for the message-type codes of a card-reader protocol. The PC_to_RDR group names
 * requests sent to the reader, and the RDR_to_PC group names replies and notifications coming back
 * from it.
 */
package com.allafen.ktmykaddroid.enums;

public class CCID_ENUM {
	public static final byte MSGTYPE_WAKE_UP= (byte)0x00;
	public static final byte MSGTYPE_PC_to_RDR_IccPowerOn = (byte)0x62;
	public static final byte MSGTYPE_PC_to_RDR_IccPowerOff = (byte)0x63;
	public static final byte MSGTYPE_PC_to_RDR_GetSlotStatus = (byte)0x65;
	public static final byte MSGTYPE_PC_to_RDR_XfrBlock = (byte)0x6F;
	public static final byte MSGTYPE_PC_to_RDR_GetParameters = (byte)0x6C;
	public static final byte MSGTYPE_PC_to_RDR_ResetParameters = (byte)0x6D;
	public static final byte MSGTYPE_PC_to_RDR_SetParameters = (byte)0x61;
	public static final byte MSGTYPE_PC_to_RDR_Escape = (byte)0x6B;
	public static final byte MSGTYPE_PC_to_RDR_IccClock = (byte)0x6E;
	public static final byte MSGTYPE_PC_to_RDR_T0APDU = (byte)0x6A;
	public static final byte MSGTYPE_PC_to_RDR_Secure = (byte)0x69;
	public static final byte MSGTYPE_PC_to_RDR_Mechanical = (byte)0x71;
	public static final byte MSGTYPE_PC_to_RDR_Abort = (byte)0x72;
	public static final byte MSGTYPE_PC_to_RDR_SetDataRate = (byte)0x73;

	/**
	 * These codes are 0x80 and above, so the (byte) cast is needed and they are negative as Java
	 * bytes: 0x80 is -128 and 0x84 is -124.
	 */
	public static final byte MSGTYPE_RDR_to_PC_DataBlock = (byte) 0x80;
	public static final byte MSGTYPE_RDR_to_PC_SlotStatus = (byte) 0x81;
	public static final byte MSGTYPE_RDR_to_PC_Parameters = (byte) 0x82;
	public static final byte MSGTYPE_RDR_to_PC_Escape = (byte) 0x83;
	public static final byte MSGTYPE_RDR_to_PC_DataRate = (byte) 0x84;
	/**
	 * Unlike the replies above, these two codes lie below 0x80 and need no sign change.
	 */
	public static final byte MSGTYPE_RDR_to_PC_NotifySlotChange = (byte) 0x50;
	public static final byte MSGTYPE_RDR_to_PC_HardwareError = (byte) 0x51;

}
