/*
 * Receives a CameraVerification after a passed camera comparison.
 */
package com.peltatro.training;

public interface CameraVerifyCallback {

    void verified(CameraVerification thumb);
}
