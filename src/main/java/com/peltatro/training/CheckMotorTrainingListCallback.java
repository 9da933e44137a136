/*
 * Declares one no-argument callback, trainingList, for a listener to implement.
 */
package com.peltatro.training;

public interface CheckMotorTrainingListCallback {

    void trainingList();
}
