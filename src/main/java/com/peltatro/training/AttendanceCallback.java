/*
 * Receives an Attendance once a server lookup or logging request finishes.
 */
package com.peltatro.training;

public interface AttendanceCallback{
    void validAttendance(Attendance at);
}
