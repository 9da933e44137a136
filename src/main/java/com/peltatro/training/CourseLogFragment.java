/*
 * Lists the students of one course, held in mt, and fetches them again with a filter after the
 * user pauses typing in the search bar. onCreateView labels the view with the course's location
 * and date, and adds a debounced TextWatcher that stores the term in search. It then calls
 * populateCourseLogList, which builds the URL from mt.id and search and runs
 * PopulateCourseLogList. That task parses the JSON array into CourseLog rows and, on the UI
 * thread, makes them the list and binds a new adapter through setRecycler. mt must be assigned
 * before the view is created.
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

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link TrainingAPI}
 * interface.
 */
public class CourseLogFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Set in onAttach and left null if the host does not implement TrainingAPI, yet every fetch
     * calls it unchecked.
     */
    TrainingAPI tListener;
    RecyclerView recyclerView;
    /**
     * Reassigned, never edited: it is emptied when a fetch starts and replaced by that fetch's
     * rows when it ends.
     */
    ArrayList<CourseLog> list = new ArrayList<>();
    EditText searchbar;
    TextView location;
    /**
     * The course whose students are listed. Its location, date and id are read from onCreateView
     * onward, so it must be set first.
     */
    Course mt = null;
    /**
     * Current search term, or null when the box is empty; read when the request URL is built.
     */
    String search = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CourseLogFragment() {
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
        View view = inflater.inflate(R.layout.fragment_course_log_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        searchbar = (EditText) view.findViewById(R.id.search);
        location = (TextView) view.findViewById(R.id.location);
        location.setText(mt.location + " "+ mt.date);
        searchbar.addTextChangedListener(new TextWatcher() {
            // Same debounce as the course list: each edit cancels the pending timer and schedules
            // a new one 1000 ms ahead, so only the last edit of a burst triggers a fetch.
            private Timer timer=new Timer();
            private final long DELAY = 1000; // milliseconds

            @Override
            public void onTextChanged(final CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                String value = s.toString();
                                // Written on the Timer thread and read by populateCourseLogList
                                // once that call reaches the UI thread.
                                search = value.isEmpty() ? null : value;
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            populateCourseLogList();
                                        }
                                    });
                                }
                            }
                        },
                        DELAY
                );
            }
        });

        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // Starting the fetch empties list, and setRecycler then binds that empty list, so nothing
        // stale shows while loading.
        populateCourseLogList();
        setRecycler();
        return view;
    }

    private void populateCourseLogList() {
        // With no course id there is nothing to fetch, so the current list is just bound again.
        if(mt.id != null) {
            tListener.openProgress(true);
            // Only the next setRecycler call sees this empty list. On a search refetch, the
            // adapter keeps showing the old rows until the fetch ends.
            list = new ArrayList<>();
            CourseLogFragment.PopulateCourseLogList pt = new CourseLogFragment.PopulateCourseLogList();
            // For example, id 42 and the term "a b" give <server>/course/42/student?search=a%20b,
            // while a null term leaves the query off.
            pt.execute(tListener.getServerUrl()+"/course/"+mt.id+"/student"+(search != null ? "?search="+Uri.encode(search):""));
        } else {
            setRecycler();
        }
    }

    private void setRecycler() {
        // A new adapter is needed each time because the old one holds the list object it was
        // given.
        recyclerView.setAdapter(new CourseLogRecyclerViewAdapter(list));
    }

    /**
     * Fetches the student rows of one course, then makes them the list and rebinds the adapter on
     * the UI thread.
     */
    class PopulateCourseLogList extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... path) {
            // The rows of this fetch are collected apart and shown together, so a fetch that
            // overlaps a newer one does not add to its list.
            final ArrayList<CourseLog> rows = new ArrayList<>();
            try {
                URL url = new URL(path[0]);
                Log.d("DIIM connect 2",path[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setUseCaches(false);
                connection.connect();
                Log.d("DIIM connect",connection.getResponseMessage());
                // An HTTP error status makes getInputStream throw IOException, which is caught
                // below, so rows stays empty.
                InputStream in = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                BufferedReader streamReader = new BufferedReader(reader);
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                Log.d("DIIMS derp",responseStrBuilder.toString());
                JSONArray array = null;
                try {
                    // A body that is not a JSON array leaves array null, so no rows are added.
                    array = new JSONArray(responseStrBuilder.toString());
                } catch (JSONException e) {

                }

                try{
                    if(array != null && array.length() > 0) {
                        Log.d("DIIMS array",array.toString());
                        for(int ia=0;ia<array.length();ia++) {
                            JSONObject data = array.getJSONObject(ia);
                            // Rows without RECID are skipped. A missing TARIKH throws and ends the
                            // loop, but rows added before it are kept.
                            if(data.has("RECID")) {
                                CourseLog temp = new CourseLog();
                                temp.id = data.getString("RECID");
                                temp.date = data.getString("TARIKH");
                                // isNull covers both a missing key and a JSON null, and either
                                // case leaves the field null.
                                temp.start = data.isNull("MULA") ? null:data.getString("MULA");
                                temp.end = data.isNull("TAMAT") ? null:data.getString("TAMAT");
                                temp.icno = data.isNull("NOKP") ? null:data.getString("NOKP");
                                // An empty name is also stored as null.
                                temp.name = data.isNull("NAMA") || data.getString("NAMA").isEmpty() ? null:data.getString("NAMA");
                                rows.add(temp);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.d("DIIMS data error",String.valueOf(e.getMessage()));
                }
            } catch (MalformedURLException e2) {
                Log.d("DIIMS b", String.valueOf(e2.getMessage()));
            } catch (IOException e2) {
                Log.d("DIIMS t", String.valueOf(e2.getMessage()));
            }
            // Results are published only while the fragment is attached, and list and adapter
            // change on the UI thread.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);
                        list = rows;
                        setRecycler();
                    }
                });
            }
            return null;
        }
    }

}
