/*
 * Shows one student's class status as a course list and three training lists, pulled from the
 * server in the background. onCreateView inflates the layout and binds empty adapters. When both
 * student and kelas are set, it starts PopulateStudentClassStatus. That task GETs a JSON object
 * and reads an INFO name plus arrays under KPP01, KPP02, KPP03 and QTI. Back on the UI thread it
 * swaps in new adapters and shows the name. The progress dialog is opened and closed through the
 * TrainingAPI host captured in onAttach, which must therefore come before onCreateView.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * {@link TrainingAPI} interface.
 */
public class StudentClassStatus extends Fragment {

    /**
     * Bundle key shared by newInstance, which writes the column count, and onCreate, which reads
     * it back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a vertical list in setList; anything larger gives a grid with
     * that many columns.
     */
    private int mColumnCount = 1;

    /**
     * Kept as fields because the background task replaces their adapters after the fetch, long
     * after onCreateView has returned.
     */
    RecyclerView kpp01list,kpp02list,kpp03list, qtilist;
    /**
     * student and kelas must both be non-null before onCreateView for any fetch to start.
     * studentname is written on the worker thread and read in the UI-thread runnable at the end of
     * the task.
     */
    String student = null,studentname = null,kelas = null;
    TextView studenttext, statuskelas;

    /**
     * Used without null checks in onCreateView and in the task, so the host activity is expected
     * to implement TrainingAPI.
     */
    TrainingAPI tListener;
    @Override
    public void onAttach(Context context) {
        // If the context is not a TrainingAPI, tListener keeps its previous value, which is null
        // on first attach.
        if (context instanceof TrainingAPI) {
            tListener = (TrainingAPI) context;
        }
        super.onAttach(context);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public StudentClassStatus() {
    }

    @SuppressWarnings("unused")
    public static StudentClassStatus newInstance(int columnCount) {
        StudentClassStatus fragment = new StudentClassStatus();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built directly with the constructor has no arguments, so mColumnCount stays
        // at 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_student_class_status_list, container, false);
        ArrayList<Course> kpp01items = new ArrayList<>();
        ArrayList<Training> kpp02items = new ArrayList<>();
        ArrayList<Training> kpp03items = new ArrayList<>();
        ArrayList<Training> qtiitems = new ArrayList<>();

        kpp01list = (RecyclerView) view.findViewById(R.id.kpp01list);
        kpp02list = (RecyclerView) view.findViewById(R.id.kpp02list);
        kpp03list = (RecyclerView) view.findViewById(R.id.kpp03list);
        studenttext = (TextView) view.findViewById(R.id.name);
        statuskelas = (TextView) view.findViewById(R.id.kelas);
        // The class label is shown at once from the field; only the student name waits for the
        // server reply.
        statuskelas.setText(kelas);
        qtilist = (RecyclerView) view.findViewById(R.id.qtilist);

        // Empty adapters let the lists lay out before any data arrives; the task later replaces
        // each adapter outright rather than filling these lists.
        setList(kpp01list,new StudentStatusCourseRecyclerViewAdapter(kpp01items));
        setList(kpp02list,new StudentStatusTrainingRecyclerViewAdapter(kpp02items));
        setList(kpp03list,new StudentStatusTrainingRecyclerViewAdapter(kpp03items));

        if(student != null && kelas!=null){
            PopulateStudentClassStatus pt = new PopulateStudentClassStatus();
            // The URL is plain concatenation. With a server URL S, student 123 and kelas B, it is
            // S/student/123/status?kelas=B.
            pt.execute(tListener.getServerUrl()+"/student/"+student+"/status?kelas="+kelas);
        }

        return view;
    }

    /**
     * Sets a fresh layout manager and adapter each call, so the same helper serves both the
     * initial empty binding and the post-fetch rebinding.
     */
    private void setList (RecyclerView recycler,RecyclerView.Adapter t) {
        // Set the adapter
        Context context = recycler.getContext();
        if (mColumnCount <= 1) {
            recycler.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recycler.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        recycler.setAdapter(t);
    }

    /**
     * A non-static inner class, so it reads and writes the fragment's fields and calls setList
     * directly.
     */
    class PopulateStudentClassStatus extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... path) {

            // doInBackground runs off the UI thread, so the progress calls are posted to the
            // activity. getActivity() is null once the fragment is detached, and then the posting
            // is skipped.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    tListener.openProgress(true);
                    tListener.setProgressMessage("Fetching student status list");
                }
            });

            HttpURLConnection urlConnection;
            // New lists per run, declared final so the closing runnable can capture them. They
            // stay empty for any section that is absent or fails, so that section's list shows no
            // rows.
            final ArrayList<Course> kpp01array = new ArrayList<>();
            final ArrayList<Training> kpp02array = new ArrayList<>();
            final ArrayList<Training> kpp03array = new ArrayList<>();
            final ArrayList<Training> qtiarray = new ArrayList<>();

            try {
                // Only the first argument passed to execute is used.
                URL url = new URL(path[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setUseCaches(false);
                urlConnection.connect();
                Log.d("DIIM connect",urlConnection.getResponseMessage());
                // HttpURLConnection throws IOException here for an error status, which lands in
                // the IOException catch below with every list still empty.
                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");

                BufferedReader rd = new BufferedReader(isr);
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined with no separator; this is
                // harmless for JSON, whose line breaks sit between tokens.
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }

                Log.d("DIIMS derp",response.toString());
                JSONObject data = null;
                // A body that is not a JSON object leaves data null, so nothing is parsed and only
                // the final UI update runs.
                try {
                    data = new JSONObject(response.toString());
                }catch (JSONException ex){
                }
                if(data!= null) {

                    // If INFO exists but has no NAMA, studentname keeps its earlier value; only a
                    // missing INFO clears it to null.
                    if(data.has("INFO")){
                        try {
                            JSONObject info = data.getJSONObject("INFO");
                            if (info.has("NAMA")) {
                                studentname = info.getString("NAMA");
                            }
                        }catch(Exception e){

                        }
                    }else{
                        studentname=null;
                    }

                    // Each section has its own try, so a bad KPP01 array does not stop KPP02,
                    // KPP03 or QTI from being read.
                    if(data.has("KPP01")){
                        try{
                            JSONArray arr = data.getJSONArray("KPP01");
                            if(arr.length() > 0 ){
                                for(int i=0;i<arr.length();i++){
                                    JSONObject kpp01 = arr.getJSONObject(i);
                                    // Entries without RECID are skipped. For an included entry,
                                    // getString on TARIKH, KELAS or LOKASI throws when the key is
                                    // missing, ending the whole loop but keeping the rows already
                                    // added.
                                    if(kpp01.has("RECID")) {
                                        Course temp = new Course();
                                        temp.id = kpp01.getString("RECID");
                                        temp.date = kpp01.getString("TARIKH");
                                        temp.start1 = kpp01.isNull("MULA1") ? null : kpp01.getString("MULA1");
                                        temp.end1 = kpp01.isNull("TAMAT1") ? null : kpp01.getString("TAMAT1");
                                        temp.end2 = kpp01.isNull("TAMAT2") ? null : kpp01.getString("TAMAT2");
                                        temp.start2 =kpp01.isNull("MULA2") ? null : kpp01.getString("MULA2");
                                        // A trainer that is JSON null or an empty string is stored
                                        // as null; the course adapter hides the second-trainer
                                        // block when trainer2 is null.
                                        temp.trainer1 = kpp01.isNull("PENCERAMAH1")||kpp01.getString("PENCERAMAH1").isEmpty() ? null : kpp01.getString("PENCERAMAH1");
                                        temp.trainer2 = kpp01.isNull("PENCERAMAH2")||kpp01.getString("PENCERAMAH2").isEmpty() ? null : kpp01.getString("PENCERAMAH2");
                                        temp.kelas = kpp01.getString("KELAS");
                                        temp.trainername = kpp01.isNull("NAMAPENCERAMAH1") || kpp01.getString("NAMAPENCERAMAH1").isEmpty() ? null : kpp01.getString("NAMAPENCERAMAH1");
                                        temp.trainername2 = kpp01.isNull("NAMAPENCERAMAH2") || kpp01.getString("NAMAPENCERAMAH2").isEmpty() ? null : kpp01.getString("NAMAPENCERAMAH2");
                                        temp.location = kpp01.getString("LOKASI");

                                        // active and total are assigned only when the server sends
                                        // them, otherwise they keep whatever a new Course holds.
                                        if(kpp01.has("activetotal")) {
                                            temp.active = kpp01.getInt("activetotal");
                                        }

                                        if(kpp01.has("alltotal")) {
                                            temp.total= kpp01.getInt("alltotal");
                                        }

                                        kpp01array.add(temp);
                                    }
                                }
                            }
                        }catch(Exception e){
                            Log.d("PELTATRO-STATUS-ERROR", e.toString());
                        }
                    }

                    // Unlike KPP01, every KPP02 element becomes a row. org.json's isNull is true
                    // for both a missing key and a JSON null, so either case yields null.
                    if(data.has("KPP02")){
                        try{
                            JSONArray arr = data.getJSONArray("KPP02");
                            if(arr.length() > 0 ){
                                for(int i=0;i<arr.length();i++){
                                    JSONObject kpp02 = arr.getJSONObject(i);
                                    Training temp = new Training();
                                    temp.id = kpp02.isNull("RECID") ? null : kpp02.getString("RECID");
                                    temp.date = kpp02.isNull("TARIKH") ? null : kpp02.getString("TARIKH");
                                    temp.start = kpp02.isNull("MULA") ? null : kpp02.getString("MULA");
                                    temp.end = kpp02.isNull("TAMAT") ? null : kpp02.getString("TAMAT");
                                    temp.student = kpp02.isNull("NOKP") ? null : kpp02.getString("NOKP");
                                    temp.trainer = kpp02.isNull("NOJL") ? null : kpp02.getString("NOJL");
                                    temp.studentname = kpp02.isNull("NAMA") ? null : kpp02.getString("NAMA");
                                    temp.trainername = kpp02.isNull("JURULATIH") ? null : kpp02.getString("JURULATIH");
                                    // getInt also accepts a numeric string such as "2"; a
                                    // non-numeric value throws and ends this section's loop.
                                    temp.peringkat = kpp02.isNull("PERINGKAT") ? null : kpp02.getInt("PERINGKAT");
                                    temp.kelas = kpp02.isNull("KELAS") ? null : kpp02.getString("KELAS");
                                    temp.platno = kpp02.isNull("NOPLAT") ? null : kpp02.getString("NOPLAT");
                                    temp.pass = kpp02.isNull("KEP") ? null : kpp02.getString("KEP");
                                    kpp02array.add(temp);
                                }
                            }
                        }catch(Exception e){
                            Log.d("PELTATRO-STATUS-ERROR",e.toString());
                        }
                    }

                    // Parsed exactly like KPP02 into its own list.
                    if(data.has("KPP03")){
                        try{
                            JSONArray arr = data.getJSONArray("KPP03");
                            if(arr.length() > 0 ){
                                for(int i=0;i<arr.length();i++){
                                    JSONObject kpp03 = arr.getJSONObject(i);
                                    Training temp = new Training();
                                    temp.id = kpp03.isNull("RECID") ? null : kpp03.getString("RECID");
                                    temp.date = kpp03.isNull("TARIKH") ? null : kpp03.getString("TARIKH");
                                    temp.start = kpp03.isNull("MULA") ? null : kpp03.getString("MULA");
                                    temp.end = kpp03.isNull("TAMAT") ? null : kpp03.getString("TAMAT");
                                    temp.student = kpp03.isNull("NOKP") ? null : kpp03.getString("NOKP");
                                    temp.trainer = kpp03.isNull("NOJL") ? null : kpp03.getString("NOJL");
                                    temp.studentname = kpp03.isNull("NAMA") ? null : kpp03.getString("NAMA");
                                    temp.trainername = kpp03.isNull("JURULATIH") ? null : kpp03.getString("JURULATIH");
                                    temp.peringkat = kpp03.isNull("PERINGKAT") ? null : kpp03.getInt("PERINGKAT");
                                    temp.kelas = kpp03.isNull("KELAS") ? null : kpp03.getString("KELAS");
                                    temp.platno = kpp03.isNull("NOPLAT") ? null : kpp03.getString("NOPLAT");
                                    temp.pass = kpp03.isNull("KEP") ? null : kpp03.getString("KEP");
                                    kpp03array.add(temp);
                                }
                            }
                        }catch(Exception e){
                            Log.d("PELTATRO-STATUS-ERROR",e.toString());
                        }
                    }

                    // Parsed exactly like KPP02; the result is bound to qtilist only in the
                    // closing runnable.
                    if(data.has("QTI")){
                        try{
                            JSONArray arr = data.getJSONArray("QTI");
                            if(arr.length() > 0 ){
                                for(int i=0;i<arr.length();i++){
                                    JSONObject qti = arr.getJSONObject(i);
                                    Training temp = new Training();
                                    temp.id = qti.isNull("RECID") ? null : qti.getString("RECID");
                                    temp.date = qti.isNull("TARIKH") ? null : qti.getString("TARIKH");
                                    temp.start = qti.isNull("MULA") ? null : qti.getString("MULA");
                                    temp.end = qti.isNull("TAMAT") ? null : qti.getString("TAMAT");
                                    temp.student = qti.isNull("NOKP") ? null : qti.getString("NOKP");
                                    temp.trainer = qti.isNull("NOJL") ? null : qti.getString("NOJL");
                                    temp.studentname = qti.isNull("NAMA") ? null : qti.getString("NAMA");
                                    temp.trainername = qti.isNull("JURULATIH") ? null : qti.getString("JURULATIH");
                                    temp.peringkat = qti.isNull("PERINGKAT") ? null : qti.getInt("PERINGKAT");
                                    temp.kelas = qti.isNull("KELAS") ? null : qti.getString("KELAS");
                                    temp.platno = qti.isNull("NOPLAT") ? null : qti.getString("NOPLAT");
                                    temp.pass = qti.isNull("KEP") ? null : qti.getString("KEP");
                                    qtiarray.add(temp);
                                }
                            }
                        }catch(Exception e){
                            Log.d("PELTATRO-STATUS-ERROR",e.toString());
                        }
                    }
                }

            } catch (MalformedURLException e) {
                // A malformed URL is only logged; control falls through to the UI update with
                // empty lists.
                Log.d("DIIMS b",String.valueOf(e.getMessage()));
            } catch (IOException e) {
                // Covers connection failures and HTTP error statuses; the lists gathered so far
                // are still shown below.
                Log.d("DIIMS t",String.valueOf(e.getMessage()));
            }
            // Runs after both success and failure while the fragment is attached, so the progress
            // dialog is closed and the lists show whatever was collected.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    setList(kpp01list,new StudentStatusCourseRecyclerViewAdapter(kpp01array));
                    setList(kpp02list,new StudentStatusTrainingRecyclerViewAdapter(kpp02array));
                    setList(kpp03list,new StudentStatusTrainingRecyclerViewAdapter(kpp03array));
                    setList(qtilist,new StudentStatusTrainingRecyclerViewAdapter(qtiarray));
                    studenttext.setText(studentname);
                    tListener.setProgressMessage("Training fetched");
                    tListener.openProgress(false);
                }
            });
            // No onPostExecute is overridden, so the return value is ignored and all UI work goes
            // through runOnUiThread.
            return null;
        }
    }
}
