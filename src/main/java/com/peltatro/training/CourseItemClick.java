/*
 * Declares two callbacks that each receive a Course: one when a course is clicked, and one to view
 * its student list.
 */
package com.peltatro.training;

public interface CourseItemClick {

    void        courseClicked(Course course);
    void        viewCourseStudentList(Course course);
}
