package com.peltatro.training;

/**
 * Receives the vehicle picked in VehicleListFragment.
 */
public interface VehicleCallback {
    void vehicleSelected(Vehicle vehicle);
}
