/*
 * Callback that receives a Person; StudentFragment hands one to its list adapter.
 */
package com.peltatro.training;

public interface  StudentClick {
    public void open(Person s);
}
