package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.internal.RawStreamHandler;

import java.util.HashMap;
import java.util.List;

/**
 * Interface for drivers that pack data to be sent to a device and unpack data received from it.
 */
public interface IDriver {
    /**
     * Takes an encoding byte, the payload list and extra named parameters, and builds one outgoing
     * byte array.
     */
    byte[] pack(byte usbEncoding, List<byte[]> data, HashMap<String, Object> dataMap) throws Exception;
    byte[] unpack(byte[] data, byte usbEncoding) throws Exception;
    void unpackStream(byte usbEncoding, byte[] rawData, RawStreamHandler rawStreamHandler) throws Exception;
}
