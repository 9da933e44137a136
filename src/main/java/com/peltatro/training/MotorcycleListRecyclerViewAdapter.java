/*
 * Shows a list of MotorcycleTraining records in a RecyclerView, with one inflated
 * motor_cycle_list_item row for each entry. onCreateViewHolder inflates a row, and its ViewHolder
 * looks up the views and attaches the click listeners once. onBindViewHolder then copies one
 * record's fields into that row and stores the record in mItem. The listeners read mItem at click
 * time, so a recycled row reports the record it was last bound to, passing it to the
 * MotorcycleTrainingClick given to the constructor.
 */
package com.peltatro.training;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class MotorcycleListRecyclerViewAdapter extends RecyclerView.Adapter<MotorcycleListRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list is stored as given, so getItemCount and binding follow its current
     * contents.
     */
    private final List<MotorcycleTraining> mValues;
    private MotorcycleTrainingClick mt;

    public MotorcycleListRecyclerViewAdapter(List<MotorcycleTraining> items, MotorcycleTrainingClick mt) {
        mValues = items;
        this.mt = mt;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.motor_cycle_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // This local mt hides the listener field of the same name, so inside this method mt is the
        // record.
        MotorcycleTraining mt = mValues.get(position);
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(mt.date);

        // When end is null only the converted start is shown; otherwise the converted start and
        // end are joined by " - ".
        String st = Utility.convertAMPM(mt.start) + (mt.end != null ? " - " + Utility.convertAMPM(mt.end) : "");
        holder.mContentView.setText(st);

        holder.nokp.setText(mt.nojl);
        holder.name.setText(mt.name);
        // Concatenating with an empty string passes text; an int passed straight to setText would
        // be read as a string resource id.
        holder.mActive.setText(""+mt.active);



    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView, mActive;
        public final TextView name,nokp;
        public MotorcycleTraining mItem;

        public ViewHolder(View view) {
            super(view);

            mActive = view.findViewById(R.id.active);

            TextView clicking = view.findViewById(R.id.viewdetail);
            clicking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mt here is the adapter's listener field, reached because ViewHolder is an
                    // inner class.
                    if (mt != null) mt.openList(mItem);
                }
            });


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mt!=null)mt.open(mItem);
                }
            });

            mView = view;
            mIdView = (TextView) view.findViewById(R.id.item_number);
            name = (TextView) view.findViewById(R.id.name);
            nokp = (TextView) view.findViewById(R.id.nokp);
            mContentView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
