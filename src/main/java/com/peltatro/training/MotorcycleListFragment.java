/*
 * Lists motorcycle trainings fetched from the server's "/motor" path, with an optional search
 * query. onCreateView shows an empty list, opens the progress dialog and starts an unfiltered
 * fetch. Search edits are debounced by one second: the URL is built on the Timer thread, and then
 * the progress dialog and fetch start on the UI thread. Each PopulateMotorcycleTrainingList run
 * parses MotorcycleTraining rows off the UI thread, then closes the progress dialog, replaces list
 * and installs a new adapter. The adapter's callbacks forward taps to the host, either to open the
 * training itself or to open its student list, passing this fragment.
 */
package com.peltatro.training;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of motorcycle trainings.
 */
public class MotorcycleListFragment extends Fragment {

    /**
     * Nothing here changes this value, so the list uses a LinearLayoutManager.
     */
    private int mColumnCount = 1;
    RecyclerView recyclerView;
    TrainingAPI tListener;
    /**
     * Replaced as a whole by each completed fetch and wrapped in a new adapter by setRecycler.
     */
    private ArrayList<MotorcycleTraining> list;
    private EditText search;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MotorcycleListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        if (context instanceof TrainingAPI) {
            tListener = (TrainingAPI) context;
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.motor_cycle_list, container, false);

        Context context = view.getContext();

        search = view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // There is one Timer per watcher. Each edit cancels the pending task, so only the text
            // present one second after the last key is fetched.
            private Timer timer = new Timer();
            private final long DELAY = 1000; // 1 second

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                String value = s.toString();
                                // Built on the Timer thread. Empty text gives plain "/motor", and
                                // "yam" gives server + "/motor?search=yam".
                                final String url = tListener.getServerUrl() + "/motor" + ((value != null && !value.isEmpty()) ? ("?search=" + Uri.encode(value)) : "");
                                Log.d("Search", value);
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The progress dialog and execute run on the UI
                                            // thread, because an AsyncTask must be created and
                                            // executed there.
                                            tListener.openProgress(true);
                                            tListener.setProgressMessage("Fetching motorcycle list");
                                            new PopulateMotorcycleTrainingList().execute(url);
                                        }
                                    });
                            }
                        },
                        DELAY
                );
            }
        });
        recyclerView = view.findViewById(R.id.list);
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // The empty list is installed before the first fetch, so the view has an adapter while the
        // request runs.
        list = new ArrayList<>();
        setRecycler();
        tListener.openProgress(true);
        tListener.setProgressMessage("Fetching motorcycle list");
        new PopulateMotorcycleTrainingList().execute(tListener.getServerUrl() + "/motor");

        return view;
    }

    private void setRecycler() {
        // The callbacks below need the fragment. Inside the anonymous class, this would be the
        // callback object.
        final Fragment fragment = this;
        recyclerView.setAdapter(new MotorcycleListRecyclerViewAdapter(list, new MotorcycleTrainingClick() {
            @Override
            public void open(MotorcycleTraining cs) {
                tListener.openMotorcycleTraining(cs, fragment);
            }

            @Override
            public void openList(MotorcycleTraining mt) {
                tListener.openMotorCycleStudentTrainingList(mt, fragment);
            }
        }));
    }

    class PopulateMotorcycleTrainingList extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... path) {
            // The rows of this fetch are collected apart and shown together, so a fetch that
            // overlaps another neither mixes with it nor changes the list the adapter shows.
            final ArrayList<MotorcycleTraining> rows = new ArrayList<>();
            HttpURLConnection connection;
            URL url = null;

            try {
                url = new URL(path[0]);
                Log.d("DIIM connect 2", path[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);

                connection.connect();

                Log.d("DIIM connect", connection.getResponseMessage());

                InputStream in = connection.getInputStream();

                InputStreamReader isw = new InputStreamReader(in, "UTF-8");

                BufferedReader reader = new BufferedReader(isw);
                StringBuilder sb = new StringBuilder();
                String result;

                while ((result = reader.readLine()) != null) {
                    sb.append(result);
                }

                Log.d("DIIMS derp", sb.toString());
                JSONArray data = null;
                try {
                    data = new JSONArray(sb.toString());
                } catch (JSONException e) {

                }
                try {
                    if (data != null && data.length() > 0) {
                        Log.d("DIIMS array", data.toString());
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject content = data.getJSONObject(i);
                            // Rows without RECID are skipped.
                            if (content.has("RECID")) {
                                MotorcycleTraining temp = new MotorcycleTraining();
                                temp.id = content.getString("RECID");
                                // A missing TARIKH throws JSONException. That ends the loop, and
                                // the rows added so far are kept.
                                temp.date = content.getString("TARIKH");
                                temp.start = content.isNull("MULA") ? null : content.getString("MULA");
                                temp.end = content.isNull("TAMAT") ? null : content.getString("TAMAT");
                                temp.institut = content.isNull("INSTITUT") ? null : content.getString("INSTITUT");
                                temp.nojl = content.isNull("NOJL") ? null : content.getString("NOJL");
                                // Both a null and an empty JURULATIH become a null name. Other
                                // missing fields become null.
                                temp.name = (content.isNull("JURULATIH") || content.getString("JURULATIH").isEmpty()) ? null : content.getString("JURULATIH");
                                // Without activetotal, active keeps the value MotorcycleTraining
                                // starts with.
                                if (content.has("activetotal"))
                                    temp.active = content.getInt("activetotal");
                                rows.add(temp);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.d("DIIMS data error", String.valueOf(e.getMessage()));
                }

            } catch (MalformedURLException e) {
                Log.d("DIIMS b", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS t", String.valueOf(e.getMessage()));
            }
            // The UI update happens only while the fragment is attached. The progress dialog
            // closes, and the rows are shown even when the fetch failed, which then shows an empty
            // list.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);
                        list = rows;
                        setRecycler();
                    }
                });

            return null;
        }

    }
}
