package com.peltatro.training;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the school's vehicles of the classes in kelas ("D", or several such as "D,DA"), with a
 * search, and hands the one tapped to vp. The caller closes the list.
 */
public class VehicleListFragment extends Fragment {

    String kelas;
    VehicleCallback vp;
    TrainingAPI tListener;
    RecyclerView recyclerView;
    ArrayList<Vehicle> vehicles = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        if (context instanceof TrainingAPI) tListener = (TrainingAPI) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        EditText search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            // Waits 1000 ms after the last edit before searching, as the other lists do.
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fetchVehicleList(s.toString());
                                }
                            });
                        }
                    }
                }, 1000);
            }
        });
        setRecycleView();
        fetchVehicleList(null);
        return view;
    }

    private void setRecycleView() {
        recyclerView.setAdapter(new VehicleAdapter(vehicles));
    }

    private void fetchVehicleList(String s) {
        String url = tListener.getServerUrl() + "/vehicle?kelas=" + Uri.encode(kelas)
                + (s != null && !s.isEmpty() ? "&search=" + Uri.encode(s) : "");
        tListener.openProgress(true);
        tListener.setProgressMessage("Fetch kenderaan");
        new PopulateVehicleList().execute(url);
    }

    class PopulateVehicleList extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... path) {
            final ArrayList<Vehicle> found = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(path[0]).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                BufferedReader read = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = read.readLine()) != null) {
                    builder.append(line);
                }
                JSONArray array = new JSONArray(builder.toString());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject data = array.getJSONObject(i);
                    Vehicle v = new Vehicle();
                    v.platno = data.getString("NOPLAT");
                    v.kelas = data.getString("KELAS");
                    found.add(v);
                }
            } catch (IOException | JSONException e) {
                Log.d("DIIMS vehicle", String.valueOf(e.getMessage()));
            }

            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);
                    vehicles = found;
                    setRecycleView();
                }
            });
            return null;
        }
    }

    class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.ViewHolder> {

        private final List<Vehicle> mValues;

        VehicleAdapter(List<Vehicle> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_vehicle, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.mItem = mValues.get(position);
            holder.platno.setText(holder.mItem.platno);
            holder.kelas.setText(holder.mItem.kelas);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView platno;
            final TextView kelas;
            Vehicle mItem;

            ViewHolder(View view) {
                super(view);
                platno = (TextView) view.findViewById(R.id.platno);
                kelas = (TextView) view.findViewById(R.id.kelas);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vp.vehicleSelected(mItem);
                    }
                });
            }
        }
    }
}
