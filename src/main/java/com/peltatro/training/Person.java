/*
 * Holds a name and an icno as two public string fields.
 */
package com.peltatro.training;

public class Person {
    public String name,icno;
}
