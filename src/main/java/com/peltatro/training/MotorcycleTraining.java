/*
 * Holds one training record's fields, which the motorcycle list adapter displays.
 */
package com.peltatro.training;

public class MotorcycleTraining {
    public String id;
    public int active = 0;
    public String date,start,end,nojl,name,institut;


}
