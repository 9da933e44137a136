/*
 * Shows trainings fetched from the server in a RecyclerView, with a search box and a button that
 * starts a new training. onCreateView reads the vehicle preference into carmode, wires up the
 * search box and the button, binds an adapter to the current list and starts the first fetch. Each
 * fetch runs as a PopulateTrainingList task that builds Training objects from a JSON array. The
 * task then, on the UI thread, replaces list and binds a new adapter through setRecycler. onAttach
 * stores the context as tListener only when it implements TrainingAPI, and the fetches and clicks
 * call tListener without checking it.
 */
package com.peltatro.training;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a searchable list of trainings.
 */
public class TrainingListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to 1, so a fragment created without arguments shows a single-column list.
     */
    private int mColumnCount = 1;
    private Button create_new;
    private RecyclerView recyclerView;
    private EditText search;
    private TrainingAPI tListener;
    /**
     * Starts empty so the first adapter has something to bind. Each finished fetch replaces this
     * reference with a new list rather than adding to it.
     */
    private List<Training> list = new ArrayList<Training>();
    /**
     * Holds the default_vehicle preference while device_option is on, and null otherwise. When it
     * is set, every request adds it as the car query parameter.
     */
    public String carmode = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TrainingListFragment() {
    }

    /**
     * Stores the column count in the arguments bundle, where onCreate reads it back, so the value
     * survives re-creation of the fragment.
     */
    @SuppressWarnings("unused")
    public static TrainingListFragment newInstance(int columnCount) {
        TrainingListFragment fragment = new TrainingListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mColumnCount keeps its default of 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(R.layout.fragment_item_list, container, false);
        // Re-read each time the view is created, so a preference change takes effect on the next
        // view creation.
        if (sp.getBoolean("device_option",false))
            carmode = sp.getString("default_vehicle",null);
        else carmode = null;
        search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            private final long DELAY = 1000; // milliseconds
            // A cancelled Timer cannot schedule again, so every text change cancels this one and
            // creates a new one. Only the task from the last change in a one-second pause runs.
            private Timer timer = new Timer();
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(final Editable s) {
                // Restart the timer so the search runs only after typing pauses
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                String key = s.toString();
                                String param = "";
                                // The search key is passed through Uri.encode, and carmode is
                                // appended as it is. For example, key "abc 1" with carmode "X9"
                                // gives ?search=abc%201&car=X9. An empty box still sends ?search=
                                // with an empty value.
                                if (key!=null)
                                    param = "?search="+Uri.encode(key)+(carmode!=null?"&car="+carmode:"");
                                else param = carmode==null?"":"?car="+carmode;
                                // Runs on the Timer's thread, so each search starts from there
                                // rather than from the UI thread.
                                String urls = tListener.getServerUrl()+"/training"+param;
                                Log.d("Search",key);
                                new PopulateTrainingList().execute(urls);
                            }
                        },
                        DELAY
                );
            }
        });
        // Set the adapter
        Context context = view.getContext();
        // Captured for the click callbacks, which hand this fragment to openTraining.
        TrainingListFragment fragment = this;
        create_new = (Button)view.findViewById(R.id.create_new);
        create_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank Training stands for a new entry.
                tListener.openTraining(new Training(),fragment);
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // A column count of 0 or 1 gives a vertical list; a larger count gives a grid with that
        // many columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // Bound to list as it stands, which is empty on a fresh fragment. Fetched rows appear only
        // when setRecycler replaces this adapter.
        recyclerView.setAdapter(new TrainingRecyclerViewAdapter(list, new TrainingItemClick() {
            @Override
            public void trainingClicked(Training cs) {
                tListener.openTraining(cs,fragment);
            }
        }));
        // The first fetch has no search term. With carmode "X9" it requests the server URL
        // followed by /training?car=X9.
        new PopulateTrainingList().execute(tListener.getServerUrl()+"/training"+(carmode!=null?"?car="+carmode:""));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // If the context is not a TrainingAPI, tListener stays null.
        if (context instanceof TrainingAPI)
            tListener = (TrainingAPI)context;
        super.onAttach(context);
    }

    /**
     * Builds a new adapter instead of notifying the old one. Each fetch assigns a new list object,
     * and the old adapter still points at the previous list.
     */
    public void setRecycler() {
        final TrainingListFragment fragment = this;
        recyclerView.setAdapter(new TrainingRecyclerViewAdapter(list, new TrainingItemClick() {
            @Override
            public void trainingClicked(Training cs) {
                tListener.openTraining(cs,fragment);
            }
        }));
    }

    /**
     * Takes the URL as its only argument and does all its work in doInBackground. It posts UI
     * changes through runOnUiThread rather than onPostExecute, and its result is always null.
     */
    class PopulateTrainingList extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... path) {
            // getActivity returns null once the fragment is detached, in which case no progress is
            // shown.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(true);
                    tListener.setProgressMessage("Fetching training list");
                }
            });

            // The rows of this fetch are collected apart, so the bound adapter keeps its old rows
            // until setRecycler swaps them in, and overlapping fetches do not mix.
            final List<Training> rows = new ArrayList<Training>();
            URL updateURL = null;
            HttpURLConnection conn = null;
            try {
                updateURL = new URL(path[0]);
                conn = (HttpURLConnection) updateURL.openConnection();
                // A GET request with caching turned off, so each search reaches the server.
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setUseCaches(false);
                conn.connect();
                Log.d("DIIM connect",conn.getResponseMessage());
                InputStream inputStream = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader responseStrBuilder = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String inputStr = "";
                // readLine drops the line breaks; the joined text is parsed as one JSON document.
                while ((inputStr = responseStrBuilder.readLine()) != null) {
                    stringBuilder.append(inputStr);
                }
                Log.d("DIIMS derp",stringBuilder.toString());
                JSONArray array = null;
                // A body that is not a JSON array leaves array null, and the fetch ends with an
                // empty list.
                try {
                    array = new JSONArray(stringBuilder.toString());
                }
                catch (JSONException e){ }
                try {
                    if (array != null && array.length() > 0) {
                        Log.d("DIIMS array",array.toString());
                        for (int x = 0; x < array.length(); x++) {
                            JSONObject data = array.getJSONObject(x);
                            // Elements without a RECID key are skipped. A RECID holding JSON null
                            // still produces a row, with id null.
                            if (data.has("RECID")) {
                                Training t = new Training();
                                // isNull is true both for a missing key and for JSON null, so each
                                // absent column becomes null, or 0 for PERINGKAT.
                                t.id = data.isNull("RECID")?null:data.getString("RECID");
                                t.date = data.isNull("TARIKH")?null:data.getString("TARIKH");
                                t.start = data.isNull("MULA")?null:data.getString("MULA");
                                t.end = data.isNull("TAMAT")?null:data.getString("TAMAT");
                                t.student = data.isNull("NOKP") ? null : data.getString("NOKP");
                                t.trainer = data.isNull("NOJL") ? null : data.getString("NOJL");
                                t.studentname = data.isNull("NAMA") ? null : data.getString("NAMA");
                                t.trainername = data.isNull("JURULATIH") ? null : data.getString("JURULATIH");
                                // A PERINGKAT value that cannot be read as an int throws here.
                                // That ends the loop, but the rows already added are kept.
                                t.peringkat = data.isNull("PERINGKAT") ? 0 : data.getInt("PERINGKAT");
                                t.kelas = data.isNull("KELAS") ? null : data.getString("KELAS");
                                t.platno = data.isNull("NOPLAT") ? null : data.getString("NOPLAT");
                                t.pass = data.isNull("KEP") ? null : data.getString("KEP");
                                rows.add(t);
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    Log.d("DIIMS data error",String.valueOf(e.getMessage()));
                }
            } catch (MalformedURLException e) {
                Log.d("DIIMS b",String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS t",String.valueOf(e.getMessage()));
            }

            // list and the RecyclerView are changed on the UI thread. This also runs after a
            // failure, so the progress shown earlier is closed while the fragment is attached.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    list = rows;
                    setRecycler();
                    tListener.setProgressMessage("Training fetched");
                    tListener.openProgress(false);
                }
            });

            return null;
        }
    }
}
