/*
 * Callback from the motorcycle list: open on row taps, openList on viewdetail.
 */
package com.peltatro.training;

public interface MotorcycleTrainingClick {

    void open(MotorcycleTraining mt);
    void openList(MotorcycleTraining mt);
}
