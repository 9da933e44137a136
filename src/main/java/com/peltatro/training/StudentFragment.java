/*
 * Lets the user search for people and lists the matches. mode sets the hint, the progress text and
 * the endpoint. A search action encodes the text, opens progress and runs PopulateStudentList on
 * the built URL. That task GETs a JSON array and makes a Person from each element that has NOKP.
 * On the UI thread it replaces users, closes progress and rebinds an adapter wired to the st
 * callback.
 */
package com.peltatro.training;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the {@link TrainingAPI}
 * interface.
 */
public class StudentFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Captured in onAttach and used unchecked in the search listener and the task, so the host
     * must implement TrainingAPI.
     */
    private TrainingAPI tListener;
    /**
     * Replaced wholesale by each finished search, never modified in place.
     */
    private List<Person> users = new ArrayList<>();
    private EditText user_search;
    private RecyclerView recycler;
    /**
     * 0 means students; 1 and 2 choose the trainer and worker hint and progress text, and any
     * value above 0 uses the /trainer path. It must be set before onCreateView, since the hint is
     * fixed there.
     */
    public int mode = 0;

    /**
     * Defaults to a no-op so the adapter always has a callback. A replacement only reaches the
     * list on the next setRecycleView, since each call passes the current st.
     */
    public StudentClick st = new StudentClick() {
        public void open(Person p) {}
    };

    @Override
    public void onAttach(Context context) {
        if (context instanceof TrainingAPI) {
            tListener = (TrainingAPI) context;
        }
        super.onAttach(context);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public StudentFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_student_layout, container, false);
        user_search = (EditText) view.findViewById(R.id.user_search);
        user_search.setHint(mode==2?"Cari Pekerja":(mode==1?"Cari Pelatih":"Cari Pelajar"));
        user_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // 3 is EditorInfo.IME_ACTION_SEARCH, the keyboard's search key; other actions
                // return false so default handling still happens.
                if(actionId == 3){
                    final String s = user_search.getText().toString();
                    // An empty query only shows a message; no progress is opened and no request is
                    // made.
                    if(s != null && !s.isEmpty()){
                        String query = s;
                        try {
                            // For example, "Ali Bin" becomes "Ali+Bin". If encoding throws, the
                            // raw text is sent unencoded.
                            query = URLEncoder.encode(s, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Log.d("DIIMS encode", String.valueOf(e.getMessage()));
                        }
                        // s is always non-empty at this point, so a student search for "Ali Bin"
                        // against server S requests S/student?search=Ali+Bin.
                        String url = getStudentUrl() + (s!=null && !s.isEmpty() ? "?search="+query:"");
                        tListener.openProgress(true);
                        tListener.setProgressMessage(mode==2?"Fetch worker list":(mode==1?"Fetch trainer list":"Fetching student list"));
                        PopulateStudentList pl = new PopulateStudentList();
                        pl.execute(url);
                    }else{
                        tListener.setProgressMessage("Search terms is required!");
                    }
                    // Returning true consumes the search action.
                    return true;
                }else {
                    return false;
                }
            }
        });
        // Focuses the search box and forces the soft keyboard open so typing can start
        // immediately.
        user_search.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Set the adapter
        Context context = view.getContext();
        recycler = (RecyclerView) view.findViewById(R.id.list);
        // 1 or less gives a vertical list; larger values give a grid with that many columns.
        if (mColumnCount <= 1) {
            recycler.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recycler.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        setRecycleView();
        return view;
    }

    /**
     * Any positive mode selects the trainer path, so modes 1 and 2 both query /trainer.
     */
    private String getStudentUrl(){
        return tListener.getServerUrl()+ (mode>0?"/trainer":"/student");
    }

    /**
     * Builds a new adapter over the current users list and st callback each time rather than
     * notifying the old one.
     */
    private void setRecycleView(){
        recycler.setAdapter(new MyStudentRecyclerViewAdapter(users, st));
    }

    class PopulateStudentList extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... path) {
            HttpURLConnection urlConnection;
            // A new list per request, shown once it is complete, so a failed search shows an empty
            // list rather than the previous results.
            final List<Person> rows = new ArrayList<>();
            try {
                // Only the first argument passed to execute is used.
                URL url = new URL(path[0]);
                Log.d("DIIM connect 2",path[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setUseCaches(false);
                urlConnection.connect();
                Log.d("DIIM connect",urlConnection.getResponseMessage());
                // HttpURLConnection throws IOException here for error statuses, so a failed
                // request ends with an empty rows list.
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");

                BufferedReader rd = new BufferedReader(isr);
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }

                Log.d("DIIMS derp",response.toString());
                JSONArray data = null;
                try {
                    // A body that is not a JSON array leaves data null, giving an empty result.
                    data = new JSONArray(response.toString());
                }catch (JSONException ex){
                }
                try {
                    if (data != null && data.length() > 0) {
                        Log.d("DIIMS array", data.toString());
                        for (int i=0;i<data.length();i++) {
                            JSONObject temp = data.getJSONObject(i);
                            // Elements without NOKP are skipped; a missing NAMA throws
                            // JSONException, which ends the loop but keeps rows already added.
                            if (temp.has("NOKP")) {
                                Person person = new Person();
                                person.icno = temp.getString("NOKP");
                                person.name = temp.getString("NAMA");
                                rows.add(person);
                            }
                        }
                    }
                } catch (JSONException je) {
                    Log.d("DIIMS data error", String.valueOf(je.getMessage()));
                }


            } catch (MalformedURLException e) {
                Log.d("DIIMS b",String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS t",String.valueOf(e.getMessage()));
            }
            // The results are shown, and progress closed, only while the fragment is attached.
            if(getActivity()!= null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        tListener.openProgress(false);
                        // Assigned on the UI thread so users only changes alongside the adapter
                        // that shows it.
                        users = rows;
                        setRecycleView();
                    }
                });
            }

            return null;
        }
    }

}
