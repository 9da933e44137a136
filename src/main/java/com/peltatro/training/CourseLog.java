/*
 * One student row of a course, filled from JSON by CourseLogFragment.
 */
package com.peltatro.training;

public class CourseLog {
    String id;
    String date;
    String start;
    String end;
    String icno;
    String kelas;
    String name;
}
