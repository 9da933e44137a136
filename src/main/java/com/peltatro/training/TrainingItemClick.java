package com.peltatro.training;

/**
 * Callback invoked when a training item in a list is clicked.
 */
public interface TrainingItemClick {
    /**
     * cs is the Training last bound to the clicked row.
     */
    void trainingClicked(Training cs);
}
