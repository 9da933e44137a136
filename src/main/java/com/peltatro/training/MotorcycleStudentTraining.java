/*
 * Declares an empty class with no fields or methods.
 */
package com.peltatro.training;

public class MotorcycleStudentTraining {

}
