/*
 * Shows a searchable list of partners fetched from the server that the host's TrainingAPI
 * supplies. onCreateView sets up the list and the search box, installs an empty adapter and starts
 * an unfiltered fetch. Each later edit of the search text schedules a filtered fetch one second
 * after the last keystroke. fetchPartnerList builds the /partner URL, opens the host's progress
 * display and starts a PopulatePartnerList task. That task downloads and parses the JSON array off
 * the UI thread, then, back on the UI thread, closes the progress display, replaces partners and
 * installs a new adapter.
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
public class PartnerListFragment extends Fragment {


    /**
     * Bundle key under which newInstance stores the column count for onCreate to read back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    TrainingAPI tListener;

    RecyclerView recyclerView;
    ArrayList<Partner> partners = new ArrayList<>();

    EditText partner_search;


    PartnerClick partnerClicked = new PartnerClick() {
        @Override
        public void partnerSelected(Partner pt) {

        }
    };

    @Override
    public void onAttach(Context context) {
        // tListener stays null if the host does not implement TrainingAPI, and fetchPartnerList
        // uses it without a check.
        if (context instanceof TrainingAPI) tListener = (TrainingAPI) context;
        super.onAttach(context);
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PartnerListFragment() {
    }

    @SuppressWarnings("unused")
    public static PartnerListFragment newInstance(int columnCount) {
        PartnerListFragment fragment = new PartnerListFragment();
        Bundle args = new Bundle();
        // Keeping the count in the arguments Bundle lets the framework restore it when it
        // recreates the fragment through the empty constructor.
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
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
        View view = inflater.inflate(R.layout.fragment_partner_list_list, container, false);

        // Set the layout manager
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // A count of 1 or less gives a vertical list, while a count of 3, for example, gives a
        // three-column grid.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }


        partner_search = view.findViewById(R.id.partner_search);
        partner_search.setHint("Cari Rakan Niaga");
        partner_search.addTextChangedListener(new TextWatcher() {

            // Each watcher has one Timer, replaced on every edit because a cancelled Timer cannot
            // schedule new tasks.
            private Timer timer=new Timer();
            private final long DELAY = 1000; // Milliseconds

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

                // Cancelling drops the pending search, so typing "abc" quickly runs one fetch for
                // "abc" 1000 ms after the last key, not three fetches.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {

                                       String value = s.toString();
                                       Log.d("Search",value);

                                       final String searchvalue = value;
                                       // The timer task runs on its own thread, so the fetch is
                                       // posted to the UI thread where the task is started and the
                                       // progress calls run. It is skipped once the fragment has
                                       // no activity.
                                       if (getActivity()!=null){
                                           getActivity().runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   fetchPartnerList(searchvalue);
                                               }
                                           });
                                       }


                                   }
                               },
                        DELAY
                );


            }
        });
        // The empty adapter is installed first, so the list has an adapter before the first fetch
        // finishes.
        setRecycleView();
        fetchPartnerList(null);
        return view;
    }

    private void setRecycleView() {
        recyclerView.setAdapter(new MyPartnerRecyclerViewAdapter(partners, partnerClicked));
    }

    private void fetchPartnerList(String s) {
        // A null or empty term asks for all partners. Otherwise the term is URL-encoded, so "abc
        // def" gives /partner?search=abc%20def.
        String url = tListener.getServerUrl()+"/partner"+(s!=null&&!s.isEmpty()?"?search="+Uri.encode(s):"");
        tListener.openProgress(true);
        tListener.setProgressMessage("Fetch rakan niaga");
        // Each call creates a new task, since an AsyncTask instance can run only once. Overlapping
        // fetches each replace the list in the order they finish.
        PopulatePartnerList pt = new PopulatePartnerList();
        pt.execute(url);
    }

    class PopulatePartnerList extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... path) {
            // The rows of this fetch are collected apart, so the adapter still holds the old list
            // until setRecycleView builds a new adapter, and overlapping fetches do not mix.
            final ArrayList<Partner> rows = new ArrayList<>();
            try {
                URL url = new URL(path[0]);
                Log.d("DIIM connect 2", path[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);

                connection.connect();
                Log.d("DIIM connect", connection.getResponseMessage());


                // getInputStream throws IOException for HTTP error responses, which leads to an
                // empty list.
                InputStream stream = connection.getInputStream();
                InputStreamReader body = new InputStreamReader(stream, "UTF-8");
                BufferedReader read = new BufferedReader(body);
                StringBuilder builder = new StringBuilder();
                String line;

                // readLine drops line breaks, so the whole body is joined into one string before
                // parsing.
                while ((line = read.readLine()) != null) {
                    builder.append(line);
                }

                Log.d("DIIMS derp",builder.toString());

                JSONArray array = null;

                // A body that is not a JSON array leaves array null, so rows stay empty.
                try {
                    array = new JSONArray(builder.toString());
                }catch (JSONException e){

                }

                try {
                    if (array!= null&& array.length()>0){
                        Log.d("DIIMS array",array.toString());
                        for (int i=0;i<array.length();i++){
                            JSONObject data = array.getJSONObject(i);
                            // Objects without NAMA are skipped. An object with NAMA but no RAKAN
                            // throws, which ends the loop and keeps only the rows gathered before
                            // it.
                            if (data.has("NAMA")){
                                Partner temp = new Partner();
                                temp.name = data.getString("NAMA");
                                temp.code = data.getString("RAKAN");
                                rows.add(temp);
                            }
                        }
                    }
                }catch (JSONException e){
                    Log.d("DIIMS data error",String.valueOf(e.getMessage()));
                }

            } catch (MalformedURLException e) {
                Log.d("DIIMS b",String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS t",String.valueOf(e.getMessage()));
            }

            // Runs after a successful read and after the caught errors alike. It closes the
            // progress display and shows whatever rows were collected, possibly none, and it is
            // skipped when the fragment is detached.
            if (getActivity()!=null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);
                    partners = rows;
                    setRecycleView();
                }
            });
            return null;
        }
    }

}
