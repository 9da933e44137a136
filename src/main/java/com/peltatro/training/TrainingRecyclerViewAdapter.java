/*
 * Binds each Training to a row of the fragment_item layout and reports row taps to a
 * TrainingItemClick. Each ViewHolder finds its text views once and registers one click listener on
 * its row. onBindViewHolder sets mItem to the bound Training, so a tap reports the record the row
 * currently shows. TrainingListFragment creates a new adapter for each fetched list.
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
 * {@link RecyclerView.Adapter} that can display a {@link Training} and makes a call to the
 * specified {@link TrainingItemClick}.
 */
public class TrainingRecyclerViewAdapter extends RecyclerView.Adapter<TrainingRecyclerViewAdapter.ViewHolder> {

    private final List<Training> mValues;
    /**
     * May be null, in which case taps are ignored.
     */
    private TrainingItemClick itemClickListener;

    public TrainingRecyclerViewAdapter(List<Training> items, TrainingItemClick ic) {
        itemClickListener = ic;
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Training tt = mValues.get(position);
        holder.mItem = mValues.get(position);
        // mNOKP, the view with id nama, shows studentname; the nokp view below gets the student
        // field.
        holder.mNOKP.setText(mValues.get(position).studentname);
        holder.mJurulatih.setText(mValues.get(position).trainername);
        // start is passed through Utility.convertAMPM even when null. end and its " - " separator
        // are added only when end is set.
        holder.mStart.setText(Utility.convertAMPM(tt.start)+(tt.end!=null?" - "+Utility.convertAMPM(tt.end):""));
        // The duration is shown only when start is set; end is passed along as it is, which may be
        // null.
        holder.time_total.setText(tt.start!=null?Utility.timeDifferences(tt.start,tt.end):"");
        holder.mDate.setText(mValues.get(position).date);
        holder.nokp.setText(tt.student);
        holder.nojl.setText(tt.trainer);
        // Maps PERINGKAT to a label: 1 gives KPP02, 2 gives KPP03 and any value above 2 gives QTI.
        // A value of 0 or less clears the text.
        holder.mCategory.setText(tt.peringkat>0?(tt.peringkat==1?"KPP02":tt.peringkat==2?"KPP03":"QTI"):null);
        holder.mClass.setText(mValues.get(position).kelas);
        holder.vehicle.setText(tt.platno);
        Log.d("Plat No You Shit",tt.platno!=null?tt.platno:"");
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNOKP;
        public final TextView nokp;
        public final TextView mJurulatih;
        public final TextView nojl;
        public final TextView mEnd;
        public final TextView mStart;
        public final TextView mDate;
        public final TextView mClass;
        public final TextView mCategory;
        public final TextView vehicle;
        public final TextView time_total;
        public Training mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // The listener reads mItem when the row is tapped, so a recycled holder reports the
            // Training bound to it most recently.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("test","test2");
                    if (null != itemClickListener)
                        itemClickListener.trainingClicked(mItem);
                }
            });
            nokp = (TextView) view.findViewById(R.id.nokp);
            nojl = (TextView) view.findViewById(R.id.nojl);
            mNOKP = (TextView) view.findViewById(R.id.nama);
            mJurulatih = (TextView) view.findViewById(R.id.jurulatih);
            mEnd = (TextView) view.findViewById(R.id.item_end);
            mStart = (TextView) view.findViewById(R.id.item_start);
            mDate = (TextView) view.findViewById(R.id.item_date);
            mClass = (TextView) view.findViewById(R.id.class_type);
            mCategory = (TextView) view.findViewById(R.id.class_category);
            vehicle = (TextView) view.findViewById(R.id.platno);
            time_total = (TextView) view.findViewById(R.id.time_total);
        }

        @Override
        public String toString() {
            // Adds the text of the nama view, which holds the student name, to the default
            // description.
            return super.toString() + " '" + mNOKP.getText() + "'";
        }
    }
}
