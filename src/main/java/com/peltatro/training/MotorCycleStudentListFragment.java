/*
 * Shows the students of one motorcycle training, mt, fetched from the server's "/motor/{id}/list"
 * path, with an optional search filter. The caller must set mt before onCreateView, which reads
 * its name, date and id. Typing in the search bar waits one second after the last change, stores
 * the text in search and refetches on the UI thread. Each fetch runs in
 * PopulateMotorcycleStudentList, which builds Training rows off the UI thread, then closes the
 * progress dialog, swaps traininglist and installs a new adapter. When mt.id is null, no request
 * is made and an empty list is shown.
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
import android.widget.TextView;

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

public class MotorCycleStudentListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * This must be non-null before onCreateView, which dereferences it to build the header and the
     * request URL.
     */
    MotorcycleTraining mt;

    /**
     * Nothing here changes this value, so the list uses a LinearLayoutManager.
     */
    private int mColumnCount = 1;
    RecyclerView recyclerView;
    TextView teacher;
    EditText searchbar;

    /**
     * Replaced wholesale on each fetch, never appended to, and wrapped in a new adapter by
     * setRecycler.
     */
    ArrayList<Training> traininglist = new ArrayList<>();

    TrainingAPI tListener;

    /**
     * Null means no filter. The watcher maps empty text to null, so the query parameter is left
     * out.
     */
    String search = null;

    public MotorCycleStudentListFragment() {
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
        View view = inflater.inflate(R.layout.fragment_motor_cycle_student_list_list, container, false);
        teacher = view.findViewById(R.id.teacher);

        // A null name or date prints as the text "null" in the header.
        teacher.setText(mt.name + " " + mt.date);

        recyclerView = view.findViewById(R.id.list);
        searchbar = view.findViewById(R.id.search);

        searchbar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            // There is one Timer per watcher. Each edit cancels the pending task and schedules a
            // new one. For example, typing "ab" within a second cancels the fetch for "a", so only
            // "ab" is fetched, one second after the last key.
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
                                // TimerTask runs on the Timer's thread, so the fetch is posted
                                // back to the UI thread, where the AsyncTask must be started.
                                String value = s.toString();
                                search = (value.isEmpty()) ? null : value;
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            populateMotorCycleStudentList();
                                        }
                                    });
                            }
                        },
                        DELAY
                );
            }
        });
        // Set the adapter
        Context context = view.getContext();
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        // The empty list is shown at once, and then the first fetch starts without a filter.
        setRecycler();
        populateMotorCycleStudentList();

        return view;
    }

    private void populateMotorCycleStudentList() {
        // A fresh empty list is made here. The adapter on screen keeps showing the previous list
        // until setRecycler runs.
        traininglist = new ArrayList<>();
        if (mt.id != null) {
            tListener.openProgress(true);
            PopulateMotorcycleStudentList pt = new PopulateMotorcycleStudentList();
            // For example, id "12" with search "ali b" gives server +
            // "/motor/12/list?search=ali%20b". Uri.encode escapes the space.
            pt.execute(tListener.getServerUrl() + "/motor/" + mt.id + "/list" + ((search != null) ? ("?search=" + Uri.encode(search)) : ""));
        } else {
            // An unsaved training has no id, so there is nothing to fetch and the empty list is
            // shown.
            setRecycler();
        }
    }

    private void setRecycler() {
        // A new adapter is made on each call instead of notifying the old one, so the view always
        // reflects the current traininglist.
        recyclerView.setAdapter(new MotorCycleStudentList(traininglist));
    }

    /**
     * Fetches the student rows in the background and shows them as traininglist. Rows without
     * RECID are skipped. A missing TARIKH throws and ends the loop, keeping the rows already added.
     * Null fields become null, and so do empty JURULATIH and NAMA.
     */
    class PopulateMotorcycleStudentList extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... path) {
            // The rows of this fetch are collected apart and shown together, so a fetch that
            // overlaps a newer one does not add to its list.
            final ArrayList<Training> rows = new ArrayList<>();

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

                // For an HTTP error status this throws IOException. That skips the parsing, so
                // rows stays empty and the list is cleared.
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
                    // A body that is not a JSON array leaves data null, which produces an empty
                    // list.
                    data = new JSONArray(sb.toString());
                } catch (JSONException e) {

                }
                try {
                    if (data != null && data.length() > 0) {
                        Log.d("DIIMS array", data.toString());
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject content = data.getJSONObject(i);
                            if (content.has("RECID")) {
                                Training temp = new Training();
                                temp.id = content.getString("RECID");
                                temp.date = content.getString("TARIKH");
                                temp.start = content.isNull("MULA") ? null : content.getString("MULA");
                                temp.end = content.isNull("TAMAT") ? null : content.getString("TAMAT");
                                temp.institut = content.isNull("INSTITUT") ? null : content.getString("INSTITUT");
                                temp.trainer = content.isNull("NOJL") ? null : content.getString("NOJL");
                                temp.trainername = (content.isNull("JURULATIH") || content.getString("JURULATIH").isEmpty()) ? null : content.getString("JURULATIH");
                                temp.student = content.isNull("NOKP") ? null : content.getString("NOKP");
                                temp.studentname = (content.isNull("NAMA") || content.getString("NAMA").isEmpty()) ? null : content.getString("NAMA");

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
            // The list and progress dialog are updated only while the fragment is attached. The
            // swap and redraw happen together on the UI thread.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);
                        traininglist = rows;
                        setRecycler();
                    }
                });

            return null;
        }

    }
}
