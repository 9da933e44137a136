/*
 * A mutable record for one training session, filled field by field. The no-argument constructor
 * leaves every string null, peringkat zero and valid false.
 */
package com.peltatro.training;

public class Training {
    public String id;
    public String student;
    public String trainer;
    public String date;
    public String start;
    public String end;
    public String institut;
    public String studentname;
    public String trainername;
    public int peringkat;
    public String kelas;
    public String platno;
    public String pass;
    public boolean valid = false;

    public Training() { }
}
