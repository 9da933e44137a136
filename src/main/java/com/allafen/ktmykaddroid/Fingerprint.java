package com.allafen.ktmykaddroid;

import com.allafen.ktmykaddroid.enums.FP_ENUM;
import com.allafen.ktmykaddroid.enums.MORPHO_TEMPLATE_FORMAT;

import java.util.List;

/**
 * This class provides access to device's fingerprint reader
 * and fingerprint-related methods.
 */
public class Fingerprint {
    /**
     * Every public method forwards to this object. Only finalize() sets it back to null, and any
     * call after that fails with NullPointerException.
     */
    com.allafen.ktmykaddroid.internal.Fingerprint fingerprintObj;

    /**
     * <b>Constructor for Fingerprint.</b>
     *
     * @param device
     *      The Device to be controlled by this class.
     */
    public Fingerprint(Device device) throws Exception {

        fingerprintObj = null;
        // If the internal constructor throws, the exception leaves this constructor and no
        // Fingerprint is handed to the caller.
        this.fingerprintObj = new com.allafen.ktmykaddroid.internal.Fingerprint(device);
    }
    /**
     * <b>Force device to rotate into correct position.</b>
     *
     * @return True if successful, False otherwise.
     */
    public boolean forceRotateDevice () {
        return this.fingerprintObj.forceRotateDevice();
    }

    /**
     * <b>Wake up the device by moving it into correct position.</b>
     *
     * @return True if successful, False otherwise.
     */
    public boolean wakeUpDevice () {
        return this.fingerprintObj.wakeUpDevice();
    }

    /**
     * <b>1-to-many matching.</b>
     *
     * @param inputTemplates
     *      List of one or more fingerprint templates (as <code>List of byte[]</code>)
     *
     * @return The verification status.
     *
     * @see FP_ENUM.VERIFY_STATUS
     */
    public FP_ENUM.VERIFY_STATUS verifyFingerprint (List<byte[]> inputTemplates) throws Exception {
        return this.fingerprintObj.verifyFingerprint(inputTemplates);
    }

    /**
     * <b>1-to-many matching with score.</b>
     *
     * @param inputTemplates
     *      List of one or more fingerprint templates (as <code>List of byte[]</code>)
     *
     * @return The verification results in <code>VerifyResultsContainer</code> Object.
     *
     * @see VerifyResultsContainer
     */
    public VerifyResultsContainer verifyFingerprintWithScore (List<byte[]> inputTemplates) throws Exception {
        return this.fingerprintObj.verifyFingerprintWithScore(inputTemplates);
    }

    /**
     * <b>1-to-many matching with live preview.</b>
     * <p>
     * Captured images are passed to <code>FingerprintHandler.livePreview()</code> and
     * <code>FingerprintHandler.onVerifyResults()</code> is called to return results.
     *
     * @param inputTemplates
     *      List of one or more fingerprint templates (as <code>List of byte[]</code>)
     *
     * @param fingerprintHandler
     *      Callback to display captured image and return verification results.
     *
     * @see FingerprintHandler
     * @see VerifyResultsContainer
     * @see FP_ENUM.VERIFY_STATUS
     *
     */

    public void verifyFingerprintLiveView (List<byte[]> inputTemplates, FingerprintHandler fingerprintHandler) throws Exception {
        // Returns nothing. Images and the final result arrive through the handler's livePreview()
        // and onVerifyResults() callbacks.
        this.fingerprintObj.verifyFingerprintLiveView(inputTemplates, fingerprintHandler);
    }

    /**
     * <b>Enroll fingerprint to verify later against card's stored fingerprint.</b>
     * <p>
     * Captured images are passed to <code>FingerprintHandler.livePreview()</code> and
     * <code>FingerprintHandler.onEnrollResults()</code> is called to return results.
     *
     * @param morphoTemplateFormat
     *      The template format to be returned.
     *
     * @param fingerprintHandler
     *      Callback to display captured image and return enrolled fingerprint results.
     *
     * @see FingerprintHandler
     * @see EnrollFingerContainer
     * @see MORPHO_TEMPLATE_FORMAT
     *
     */

    public void enrollFingerprint (MORPHO_TEMPLATE_FORMAT morphoTemplateFormat, FingerprintHandler fingerprintHandler) throws Exception {
        // Results come back through onEnrollResults() rather than a return value. The one-argument
        // overload below returns them directly.
        this.fingerprintObj.enrollFingerprint(morphoTemplateFormat, fingerprintHandler);
    }

    /**
     * <b>Enroll fingerprint to verify later against card's stored fingerprint.</b>
     *
     * @param morphoTemplateFormat
     *      The template format to be returned.
     *
     * @return The enrolled fingerprint results in <code>EnrollFingerContainer</code> Object.
     *
     * @see EnrollFingerContainer
     * @see MORPHO_TEMPLATE_FORMAT
     *
     */
    public EnrollFingerContainer enrollFingerprint (MORPHO_TEMPLATE_FORMAT morphoTemplateFormat) throws Exception {
        return this.fingerprintObj.enrollFingerprint(morphoTemplateFormat);
    }

    /**
     * <b>Controlled disabling of device.</b>
     * This method disables communication to device.
     */
    public void closeDevice () {
        // Leaves fingerprintObj set, so finalize() will still call the internal closeDevice()
        // again later.
        this.fingerprintObj.closeDevice();
    }

    /**
     * Closes the device and releases it when this object is collected.
     */
    @Override
    public void finalize () {
        // Any exception is swallowed, because an exception thrown from a finalizer is ignored by
        // the VM anyway.
        try {
            if (this.fingerprintObj != null) {
                this.fingerprintObj.closeDevice();
                // Clearing the field makes a repeated finalize() call skip the close.
                this.fingerprintObj = null;
            }
        } catch (Exception e) {
        }
    }
}
