package com.allafen.ktmykaddroid;

/**
 * This interface can be set through <code>GenericUSB_Transmission.setUsbEventHandler()</code>,
 * and will notify you on external USB connection status.
 *
 * <p>
 * Any code module that wishes to get notified of USB connection status must implement this
 * <code>interface</code> and its <code>onUsbConnStatus()</code> method, and use
 * <code>GenericUSB_Transmission.setUsbEventHandler()</code> to set the USB event handler.
 * <p>
 * <i>Reminder: Don't forget to hook up USB detection event by
 * using <code>GenericUSB_Transmission.hookUsbDetectionEvent()</code>!</i>
 */
public interface IUsbEvent {
    /**
     * Called with a status string, but only after hookUsbDetectionEvent() has been called on the
     * transmission.
     */
    void onUsbConnStatus(String status);
}
