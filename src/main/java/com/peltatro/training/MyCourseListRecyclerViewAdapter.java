/*
 * Shows a list of Course records in a RecyclerView using the course_list row layout. Each
 * ViewHolder looks up its TextViews and sets its two click listeners once, when it is created.
 * onBindViewHolder fills those views from the record at the position and stores that record in
 * mItem. Clicking the viewdetail text passes mItem to viewCourseStudentList, and clicking
 * elsewhere on the row passes it to courseClicked, each only when a CourseItemClick was supplied.
 */
package com.peltatro.training;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Course} and makes a call to the
 * specified {@link CourseItemClick}.
 */
public class MyCourseListRecyclerViewAdapter extends RecyclerView.Adapter<MyCourseListRecyclerViewAdapter.ViewHolder> {

    private final List<Course> mValues;
    private CourseItemClick courseClick;

    public MyCourseListRecyclerViewAdapter(List<Course> items, CourseItemClick courseClick) {
        mValues = items;
        this.courseClick = courseClick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.course_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Course cs = mValues.get(position);

        holder.mItem = mValues.get(position);
        holder.mCourse.setText(mValues.get(position).kelas);

        holder.mDate.setText(mValues.get(position).date);

        // Each time slot is built the same way: the converted start alone when its end is null,
        // otherwise "start - end". The raw end values are also shown in their own views below.
        holder.mStart1.setText(Utility.convertAMPM(cs.start1)+(cs.end1!=null?" - "+Utility.convertAMPM(cs.end1):""));
        holder.mStart2.setText(Utility.convertAMPM(cs.start2)+(cs.end2!=null?" - "+Utility.convertAMPM(cs.end2):""));

        holder.mEnd1.setText(mValues.get(position).end1);
        holder.mEnd2.setText(mValues.get(position).end2);

        // A non-null trainer name takes precedence over the trainer1 or trainer2 value.
        holder.mLecturer1.setText(cs.trainername!=null?cs.trainername:cs.trainer1);
        holder.mLecturer2.setText(cs.trainername2!=null?cs.trainername2:cs.trainer2);

        holder.mLocation.setText(mValues.get(position).location);

        // Counts of zero or below show as "0", so active -2 gives "0" and 7 gives "7". Building a
        // String avoids the resource-id overload of setText.
        holder.mActive.setText(mValues.get(position).active>0?""+mValues.get(position).active:"0");
        holder.mTotal.setText(mValues.get(position).total>0?""+mValues.get(position).total:"0");



    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDate, mStart1, mStart2, mEnd1, mEnd2,mLocation,mCourse,mLecturer1,mLecturer2,mActive,mTotal,mOpenDetail;
        public Course mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            // Listeners are attached once per holder and read mItem only when clicked, so they
            // report whichever Course was bound last.
            mOpenDetail = (TextView)view.findViewById(R.id.viewdetail);
            mOpenDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (courseClick!=null){
                        courseClick.viewCourseStudentList(mItem);
                    }
                }
            });

            // The row listener receives taps outside the viewdetail view, because a clickable
            // child consumes its own clicks.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("test","test2");
                    if (courseClick!=null){
                        Log.d("Test",mItem.trainer1);
                        courseClick.courseClicked(mItem);
                    }
                }
            });

            mDate = (TextView) view.findViewById(R.id.tarikh);
            mCourse = (TextView)view.findViewById(R.id.course);
            mLecturer1 = (TextView)view.findViewById(R.id.lecturer1);
            mLecturer2 = (TextView)view.findViewById(R.id.lecturer2);

            mActive = (TextView) view.findViewById(R.id.activestudent);
            mTotal = (TextView) view.findViewById(R.id.totalstudent);

            mStart1 = (TextView) view.findViewById(R.id.start1);
            mStart2 = (TextView) view.findViewById(R.id.start2);
            mEnd1 = (TextView) view.findViewById(R.id.end1);
            mEnd2 = (TextView) view.findViewById(R.id.end2);
            mLocation = (TextView) view.findViewById(R.id.mLocation);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mCourse.getText() + "'";
        }
    }
}
