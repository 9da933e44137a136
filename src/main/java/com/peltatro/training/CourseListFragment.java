/*
 * Shows the course list from the server in a RecyclerView, and fetches it again with a filter once
 * the user stops typing in the search box. onCreateView binds the layout, starts an unfiltered
 * fetch and adds a debounced TextWatcher. Each fetch runs in PopulateCourseList, which parses the
 * JSON array into Course rows. On the UI thread it then swaps those rows into list and binds a
 * fresh adapter through setRecyclerView. The host activity, reached as tListener, supplies the
 * server URL, the progress dialog and the handlers for course and student-list clicks, so it must
 * implement TrainingAPI before the view is created.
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
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link TrainingAPI}
 * interface.
 */
public class CourseListFragment extends Fragment {

    /**
     * Bundle key read in onCreate to get the column count.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Column count for the layout manager: 1 or less gives a vertical list, and anything larger
     * gives a grid.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and left null if the host does not implement TrainingAPI; the fetch and
     * click paths call it with no null check.
     */
    private TrainingAPI tListener;
    RecyclerView recyclerView;
    /**
     * Rows the adapter is built from; each completed fetch replaces the whole list rather than
     * editing it in place.
     */
    private ArrayList<Course> list = new ArrayList<>();
    EditText search;
    private Course dummy;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CourseListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        if (context instanceof TrainingAPI) {
            tListener = (TrainingAPI) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key makes getInt return 0, which the <= 1 test below treats the same as 1.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.course_list_item, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // For example, 3 gives a three-column grid, while 0 or 1 gives a single column.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // Binds an adapter over the still-empty list so the view has one before the first fetch
        // ends.
        setRecyclerView();

        search = (EditText) view.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            // Each edit replaces this timer, so only the last keystroke in a 1000 ms quiet spell
            // triggers a fetch. Typing "ab" quickly cancels the pending fetch for "a" and fetches
            // once for "ab".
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
                // A cancelled Timer cannot schedule again, so a new one is made after each cancel.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // This runs on the Timer's own background thread, so starting the
                                // fetch and touching the progress dialog are posted to the UI
                                // thread below.
                                String value = s.toString();
                                String url = tListener.getServerUrl()+"/course";
                                // Empty text asks for the unfiltered list. Otherwise the text is
                                // percent-encoded, so "a b" becomes ?search=a%20b.
                                if(value != null  && !value.isEmpty()) {
                                    url += "?search=" + Uri.encode(value);
                                }
                                Log.d("Search",value);
                                // getActivity is null once the fragment has been detached, and
                                // then no fetch is started.
                                if(getActivity() != null) {
                                    final String finalUrl = url;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tListener.openProgress(true);
                                            tListener.setProgressMessage("Fetching course list");
                                            // The AsyncTask is created and executed here, on the
                                            // UI thread.
                                            new PopulateCourseList().execute(finalUrl);
                                        }
                                    });
                                }
                            }
                        },
                        DELAY
                );
            }
        });
        // The first load has no search term and sets no progress message.
        tListener.openProgress(true);
        new PopulateCourseList().execute(tListener.getServerUrl()+"/course");
        return view;
    }
    private void setRecyclerView() {
        // Captured because inside the anonymous listener, this refers to the listener, and
        // openCourseStudentList needs the fragment itself.
        final CourseListFragment fragment = this;
        // A new adapter is built on every call because the previous one was given the list object
        // that existed then, and assigning a new list to the field does not reach it.
        recyclerView.setAdapter(new MyCourseListRecyclerViewAdapter(list, new CourseItemClick() {
            @Override
            public void courseClicked(Course cs) {
                tListener.openCourse(cs);
            }

            @Override
            public void viewCourseStudentList(Course cs) {
                tListener.openCourseStudentList(cs,fragment);
            }
        }));
    }

    /**
     * Fetches one URL, parses course rows and publishes them itself from doInBackground through
     * runOnUiThread.
     */
    class PopulateCourseList extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... path) {
            // A new list per request, shown once it is complete. On any failure it stays empty and
            // the view shows no courses.
            final ArrayList<Course> rows = new ArrayList<>();
            try {
                URL url = new URL(path[0]);
                Log.d("DIIM connect 2",path[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setUseCaches(false);
                connection.connect();
                Log.d("DIIM connect",connection.getResponseMessage());
                // An HTTP error status makes getInputStream throw IOException, which the outer
                // catch logs, so rows stays empty.
                InputStream in = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                BufferedReader streamReader = new BufferedReader(reader);
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                // readLine strips line breaks, and the joined text still parses as JSON.
                while ((inputStr = streamReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
                Log.d("DIIMS derp",responseStrBuilder.toString());
                JSONArray array = null;
                try {
                    // A body that is not a JSON array, such as an object, leaves array null, so no
                    // rows are added.
                    array = new JSONArray(responseStrBuilder.toString());
                } catch (JSONException e) {

                }

                try{
                    if(array != null && array.length() > 0) {
                        Log.d("DIIMS array",array.toString());
                        for(int ia=0;ia<array.length();ia++) {
                            JSONObject data = array.getJSONObject(ia);
                            // Objects without RECID are skipped.
                            if(data.has("RECID")) {
                                Course temp = new Course();
                                temp.id = data.getString("RECID");
                                // TARIKH, KELAS and LOKASI are read with getString, so a row
                                // missing one of them throws and ends the loop. Rows added before
                                // it are kept and shown.
                                temp.date = data.getString("TARIKH");
                                // isNull is true for a missing key as well as for a JSON null, and
                                // either case leaves the field null.
                                temp.start1 = data.isNull("MULA1") ? null:data.getString("MULA1");
                                temp.end1 = data.isNull("TAMAT1") ? null:data.getString("TAMAT1");
                                temp.end2 = data.isNull("TAMAT2") ? null:data.getString("TAMAT2");
                                temp.start2 = data.isNull("MULA2") ? null:data.getString("MULA2");
                                // Trainer ids and names are also stored as null when present but
                                // empty.
                                temp.trainer1 = data.isNull("PENCERAMAH1") || data.getString("PENCERAMAH1").isEmpty() ? null:data.getString("PENCERAMAH1");
                                temp.trainer2 = data.isNull("PENCERAMAH2") || data.getString("PENCERAMAH2").isEmpty() ? null:data.getString("PENCERAMAH2");
                                temp.kelas = data.getString("KELAS");
                                temp.trainername = data.isNull("NAMAPENCERAMAH1") || data.getString("NAMAPENCERAMAH1").isEmpty() ? null:data.getString("NAMAPENCERAMAH1");
                                temp.trainername2 = data.isNull("NAMAPENCERAMAH2") || data.getString("NAMAPENCERAMAH2").isEmpty() ? null:data.getString("NAMAPENCERAMAH2");
                                temp.location = data.getString("LOKASI");
                                // When these counts are absent, the Course keeps its default
                                // values.
                                if(data.has("activetotal"))
                                    temp.active = data.getInt("activetotal");
                                if(data.has("alltotal"))
                                    temp.total = data.getInt("alltotal");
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
            // Results are published only while the fragment is attached. The list swap and the
            // adapter rebind run on the UI thread, where the adapter is read.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);
                        list = rows;
                        setRecyclerView();
                    }
                });
            }
            return null;
        }
    }
}
