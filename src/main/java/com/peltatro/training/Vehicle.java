package com.peltatro.training;

/**
 * A vehicle of the school: its plate and licence class (D, DA, B, B2 or E).
 */
public class Vehicle {
    public String platno;
    public String kelas;
}
