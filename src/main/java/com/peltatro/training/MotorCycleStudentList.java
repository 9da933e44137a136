package com.peltatro.training;

import java.util.List;

/**
 * The student rows of a motorcycle session, shown like the training list but not clickable.
 */
public class MotorCycleStudentList extends TrainingRecyclerViewAdapter {

    public MotorCycleStudentList(List<Training> items) {
        super(items, null);
    }
}
