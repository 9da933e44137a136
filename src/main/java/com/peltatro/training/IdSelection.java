package com.peltatro.training;

/**
 * One choice of a selection list: its id and the label shown.
 */
public class IdSelection {
    public int id;
    public String name;

    public IdSelection(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
