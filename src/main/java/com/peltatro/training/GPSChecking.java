/*
 * Receives a GPSValidity holding a position check's result.
 */
package com.peltatro.training;

public interface GPSChecking {
    void validGPS(GPSValidity valid);
}
