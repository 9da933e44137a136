/*
 * Receives the thumbprint verification result once the fingerprint step finishes.
 */
package com.peltatro.training;

public interface CallbackAPI { //Thumbprint verification
    void fingerPrintFinish(ThumbprintVerification tp);
}
