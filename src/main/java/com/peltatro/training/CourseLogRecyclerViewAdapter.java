package com.peltatro.training;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays the students logged in a course.
 */
public class CourseLogRecyclerViewAdapter extends RecyclerView.Adapter<CourseLogRecyclerViewAdapter.ViewHolder> {

    private final List<CourseLog> mValues;

    public CourseLogRecyclerViewAdapter(List<CourseLog> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_course_log, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CourseLog log = mValues.get(position);
        holder.name.setText(log.name);
        holder.nokp.setText(log.icno);
        holder.date.setText(log.date);
        holder.time.setText(Utility.convertAMPM(log.start) + (log.end != null ? " - " + Utility.convertAMPM(log.end) : ""));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView nokp;
        public final TextView date;
        public final TextView time;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            nokp = (TextView) view.findViewById(R.id.nokp);
            date = (TextView) view.findViewById(R.id.date);
            time = (TextView) view.findViewById(R.id.time);
        }
    }
}
