package com.peltatro.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltatro.training.database.GPSTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the points of a training's GPS track: latitude, longitude and time of each fix.
 */
public class GPSTrackFragment extends Fragment {

    List<GPSTrack> list = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps_track_list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(new RecyclerView.Adapter<PointHolder>() {
            @Override
            public PointHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new PointHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_gps_track, parent, false));
            }

            @Override
            public void onBindViewHolder(PointHolder holder, int position) {
                GPSTrack point = list.get(position);
                holder.lat.setText(String.valueOf(point.lat));
                holder.lng.setText(String.valueOf(point.lng));
                holder.timestamp.setText(point.timestamp);
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        });
        return view;
    }

    static class PointHolder extends RecyclerView.ViewHolder {
        final TextView lat;
        final TextView lng;
        final TextView timestamp;

        PointHolder(View view) {
            super(view);
            lat = (TextView) view.findViewById(R.id.lat);
            lng = (TextView) view.findViewById(R.id.lng);
            timestamp = (TextView) view.findViewById(R.id.timestamp);
        }
    }
}
