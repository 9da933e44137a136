/*
 * Holds a worker's start, end and break times as strings, where null means not recorded.
 */
package com.peltatro.training;

public class Attendance {
    public String start  = null;
    public String end = null;
    public String break_start = null;
    public String break_end = null;
}
