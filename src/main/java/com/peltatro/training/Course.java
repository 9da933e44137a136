/*
 * Plain data holder for one course record: ID, kelas, date, two start and two end times, location
 * and two trainers, with active and total counters starting at 0.
 */
package com.peltatro.training;

public class Course {
    public String  id;
    public String  kelas;
    public String  date;
    public String  start1;
    public String  start2;
    public String  end1;
    public String  end2;
    public String  location;
    public String  trainer1;
    public String  trainer2;
    public String  trainername;
    public String  trainername2;
    public int     active = 0;
    public int     total  = 0;
}
