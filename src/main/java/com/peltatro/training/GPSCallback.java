/*
 * Receives a position as latitude and longitude doubles.
 */
package com.peltatro.training;

public interface GPSCallback {
    public void getGPS(double lat, double lng);
}
