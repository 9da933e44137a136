/*
 * Implements IDriver by handing each call to an internal Morpho driver created in the constructor,
 * so packing, unpacking and stream unpacking all go through that one internal instance. An extra
 * unpack overload that takes only a byte array sits outside the interface. The finalizer only
 * drops the reference to the internal driver.
 */
package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.internal.RawStreamHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * <b>Driver to pack and unpack Morpho fingerprint data.</b>
 */
public class Morpho_Driver implements IDriver {
    com.allafen.ktmykaddroid.internal.Morpho_Driver morpho_driverObj;
    public Morpho_Driver () {
        morpho_driverObj = null;
        this.morpho_driverObj = new com.allafen.ktmykaddroid.internal.Morpho_Driver();
    }
    /**
     * This one-argument overload is not part of IDriver and declares IOException, while the
     * interface's unpack takes an encoding byte and declares Exception.
     */
    public byte[] unpack (byte[] encryptedKey) throws IOException {
        return this.morpho_driverObj.unpack(encryptedKey);
    }

    @Override
    public byte[] pack (byte usbEncoding, List<byte[]> user_IDs, HashMap<String, Object> dataMap) throws Exception {
        return this.morpho_driverObj.pack(usbEncoding, user_IDs, dataMap);
    }

    @Override
    public byte[] unpack (byte[] data, byte usbEncoding) throws Exception {
        return this.morpho_driverObj.unpack(data, usbEncoding);
    }

    @Override
    public void unpackStream(byte usbEncoding, byte[] rdrResponse, RawStreamHandler rawStreamHandler) throws Exception {
        this.morpho_driverObj.unpackStream(usbEncoding, rdrResponse, rawStreamHandler);
    }

    /**
     * Releases the internal driver when this object is collected.
     */
    @Override
    public void finalize () {
        try {
            // Unlike the finalizers of Fingerprint and GenericUSB_Transmission, nothing is closed
            // here; the internal driver reference is simply set to null.
            if (this.morpho_driverObj != null) {
                this.morpho_driverObj = null;
            }
        } catch (Exception e) {
        }
    }
}
