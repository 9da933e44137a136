package com.allafen.ktmykaddroid;

import android.graphics.Bitmap;

/**
 * <p>Callback interfaces.</p>
 */
public interface FingerprintHandler {
    /**
     * Callback to receive live-view images.
     *
     * @see Fingerprint
     */
    void livePreview(Bitmap bitmapImg);

    /**
     * Callback to get the status of finger placed on device and additional information.
     *
     * @see Fingerprint
     */
    void fingerStatusMsg(String status);

    /**
     * Callback to receive the results upon completion of <code>verifyFingerprintLiveView()</code>
     *
     * @see Fingerprint#verifyFingerprintLiveView(java.util.List, FingerprintHandler)
     * @see com.allafen.ktmykaddroid.enums.FP_ENUM.VERIFY_STATUS
     */
    void onVerifyResults(VerifyResultsContainer verifyResults);

    /**
     * Callback to receive the results upon completion of <code>enrollFingerprint()</code>
     *
     * @see Fingerprint#enrollFingerprint(com.allafen.ktmykaddroid.enums.MORPHO_TEMPLATE_FORMAT, FingerprintHandler)
     * @see EnrollFingerContainer
     */
    void onEnrollResults(EnrollFingerContainer enrollFingerContainer);
}
