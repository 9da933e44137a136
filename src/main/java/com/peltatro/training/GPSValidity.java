/*
 * A validity flag, false by default, with latitude and longitude.
 */
package com.peltatro.training;

public class GPSValidity {
    boolean valid = false;
    double lat,lng;
}
