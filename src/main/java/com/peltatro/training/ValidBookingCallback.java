package com.peltatro.training;

/**
 * Receives, on the UI thread, whether the server holds a booking or schedule for the student.
 */
public interface ValidBookingCallback {
    void validBooking(boolean valid);
}
