/*
 * Holds a camera check's outcome: the student ID and whether it passed.
 */
package com.peltatro.training;

public class CameraVerification {
    String   icno       = null;
    boolean  valid      = false;
}
