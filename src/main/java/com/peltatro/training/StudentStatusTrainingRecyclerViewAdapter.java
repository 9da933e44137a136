/*
 * Binds a list of Training records to rows of the fragment_student_class_status_training layout,
 * one row per element. The ViewHolder looks up its four text views once when a row is inflated.
 * onBindViewHolder fills them from the Training at the row's position and keeps that record in
 * mItem. The adapter keeps the list it was given, not a copy, so the row count follows that list's
 * current size.
 */
package com.peltatro.training;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays the trainings of a student.
 */
public class StudentStatusTrainingRecyclerViewAdapter extends RecyclerView.Adapter<StudentStatusTrainingRecyclerViewAdapter.ViewHolder> {

    private final List<Training> mValues;

    public StudentStatusTrainingRecyclerViewAdapter(List<Training> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_student_class_status_training, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Training t = mValues.get(position);
        holder.mItem = t;
        holder.date.setText(t.date);
        // Builds the time text. With start and end both set it is the converted start, " - " and
        // the converted end. With only start set it is the converted start alone. Without a start
        // it is empty, even when end is set.
        String time = t.start != null ? Utility.convertAMPM(t.start) + (t.end != null ? " - " + Utility.convertAMPM(t.end) : "") : "";
        holder.time.setText(time);
        // The view with id nokp shows the trainer field, not the student.
        holder.nokp.setText(t.trainer);
        holder.platno.setText(t.platno);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView date;
        public final TextView time;
        public final TextView nokp;
        public final TextView platno;
        public Training mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            date = (TextView) view.findViewById(R.id.date);
            time = (TextView) view.findViewById(R.id.time);
            nokp = (TextView) view.findViewById(R.id.nokp);
            platno = (TextView) view.findViewById(R.id.platno);
        }

        @Override
        public String toString() {
            // Adds the text of the nokp view, which holds the trainer, to the default description.
            return super.toString() + " '" + nokp.getText() + "'";
        }
    }
}
