/*
 * Binds Course items into rows showing the first trainer, the date and a time range. A second
 * block with trainer2, the same date and the second time range is shown only when trainer2 is
 * non-null. Times go through Utility.convertAMPM before display.
 */
package com.peltatro.training;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Course}.
 */
public class StudentStatusCourseRecyclerViewAdapter extends RecyclerView.Adapter<StudentStatusCourseRecyclerViewAdapter.ViewHolder> {

    private final List<Course> mValues;

    public StudentStatusCourseRecyclerViewAdapter(List<Course> items) {
        // Keeps the caller's list itself, not a copy, so the count and rows follow that list.
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_student_class_status_course, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Course cs = mValues.get(position);

        holder.mItem = cs;
        holder.mIdView.setText(cs.trainer1);
        holder.mContentView.setText(cs.date);
        // With start1 and end1 the text is "start - end". With only end1 it is " - end", with only
        // start1 just the start, and with neither it is empty.
        holder.time.setText((cs.start1 != null ?Utility.convertAMPM(cs.start1) : "" )+ (cs.end1 != null ? " - " + Utility.convertAMPM(cs.end1) : ""));

        boolean trainer2exist = cs.trainer2 != null;
        // Visibility is set on every bind because holders are recycled; a row reused from a
        // two-trainer course would otherwise keep showing the second block.
        holder.trainer2container.setVisibility(!trainer2exist ? View.GONE : View.VISIBLE);

        if(trainer2exist) {
            holder.trainer2.setText(cs.trainer2);
            // The second session shows the same date as the first, since Course carries one date.
            holder.date2.setText(cs.date);
            holder.time2.setText((cs.start2 != null ? Utility.convertAMPM(cs.start2) : "") + (cs.end2 != null ? " - " + Utility.convertAMPM(cs.end2) : ""));
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView,time,time2,date2,trainer2;
        public final LinearLayout trainer1container, trainer2container;
        public Course mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.item_number);
            mContentView = (TextView) view.findViewById(R.id.content);
            time = (TextView) view.findViewById(R.id.time);
            time2= (TextView) view.findViewById(R.id.time2);
            date2 = (TextView) view.findViewById(R.id.date2);
            trainer1container = (LinearLayout) view.findViewById(R.id.trainer1container);
            trainer2 = (TextView) view.findViewById(R.id.trainer2);
            trainer2container = (LinearLayout) view.findViewById(R.id.trainer2container);
        }

        @Override
        public String toString() {
            // Adds the date text to the default description for easier logging.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
