/*
 * Shows a screen where the user picks a worker, loads that worker's attendance from the server,
 * and then records one of four actions: start, end, break start or break end. Recording first
 * applies local rule checks, then fingerprint verification through the host, then an optional GPS
 * check, and finally an HTTP request whose JSON reply replaces the shown attendance. The fields
 * worker, attendance and mode are shared by every click handler. HTTP work runs on AsyncTask's
 * background executor and hands results back on the UI thread. Every dialog, progress indicator,
 * fingerprint screen, GPS lookup and the server URL come from the host activity through
 * TrainingAPI.
 */
package com.peltatro.training;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceFragment extends Fragment {
    LinearLayout worker_verification;
    Button select_worker;
    TrainingAPI tListener;
    Button start,end,break_start,break_end;
    TextView worker_name,worker_icno,start_time,end_time,break_start_time,break_end_time;
    /**
     * Starts as an empty Person with a null icno, which the verification click reads as "no worker
     * chosen yet".
     */
    Person worker = new Person();
    /**
     * 0 = start, 1 = end, 2 = break start, 3 = break end. It picks the highlighted button, which
     * rule checks apply, and which endpoint and HTTP method are used.
     */
    int mode = 0;
    /**
     * Read from the "lecture_option" preference in onCreateView; when true, a passed fingerprint
     * check logs directly without the location check.
     */
    boolean skipGPS = false;
    /**
     * Replaced as a whole by each server reply rather than edited field by field.
     */
    Attendance attendance = new Attendance();

    @Override
    public void onAttach(Context context) {
        // All handlers below call tListener, so the host activity must implement TrainingAPI;
        // otherwise the field stays null.
        if (context instanceof TrainingAPI) {
            tListener = (TrainingAPI) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Paints the button matching mode green and the other three blue, then shows the worker and
     * the four times, with "N/A" for unrecorded ones. For example, mode 2 turns only break_start
     * green.
     */
    private void updateUI(){
        start.setBackgroundResource(mode == 0? R.color.colorGreen : R.color.colorBlue);
        end.setBackgroundResource(mode == 1? R.color.colorGreen : R.color.colorBlue);
        break_start.setBackgroundResource(mode == 2? R.color.colorGreen : R.color.colorBlue);
        break_end.setBackgroundResource(mode == 3? R.color.colorGreen : R.color.colorBlue);

        worker_name.setText((worker != null && worker.name != null)? worker.name : "");
        worker_icno.setText((worker != null && worker.icno != null)? worker.icno : "");

        start_time.setText((attendance.start != null)? attendance.start : "N/A");
        end_time.setText((attendance.end != null)? attendance.end : "N/A");
        break_start_time.setText((attendance.break_start != null)? attendance.break_start : "N/A");
        break_end_time.setText((attendance.break_end != null)? attendance.break_end : "N/A");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.fragment_attendance, container, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        skipGPS = sharedPref.getBoolean("lecture_option",false);

        select_worker = (Button)v.findViewById(R.id.select_worker);
        select_worker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the fetched attendance, hides the keyboard, calls popFragment and
                // redraws. GetAttendance already invokes this on the UI thread, so runOnUiThread
                // runs it straight away.
                final AttendanceCallback selected = new AttendanceCallback() {
                    @Override
                    public void validAttendance(final Attendance at) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                attendance = at;
                                hideSoftKeyboard(getActivity());
                                tListener.popFragment();
                                updateUI();
                            }
                        });
                    }
                };

                // worker must be set before GetAttendance because attendanceURL reads worker.icno
                // at the moment the request is built.
                tListener.openStudentList(new StudentClick() {
                    @Override
                    public void open(Person st) {
                        worker = st;

                        // The progress indicator opened here is closed by GetAttendance on the UI
                        // thread once the request finishes, whether it succeeded or not.
                        tListener.openProgress(true);
                        tListener.setProgressMessage("Searching for attendance");
                        GetAttendance(selected);
                    }
                },2,AttendanceFragment.this);
            }
        });

        worker_verification = (LinearLayout)v.findViewById(R.id.worker_verification);
        start = (Button)v.findViewById(R.id.start);
        end = (Button)v.findViewById(R.id.end);
        break_start = (Button)v.findViewById(R.id.break_start);
        break_end = (Button)v.findViewById(R.id.break_end);
        worker_name = (TextView)v.findViewById(R.id.worker_name);
        worker_icno = (TextView)v.findViewById(R.id.worker_icno);
        start_time = (TextView)v.findViewById(R.id.start_time);
        end_time= (TextView)v.findViewById(R.id.end_time);
        break_start_time= (TextView)v.findViewById(R.id.break_start_time);
        break_end_time= (TextView)v.findViewById(R.id.break_end_time);

        // The four action buttons only change the selected mode and redraw; nothing is sent until
        // worker_verification is tapped.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = 0;
                updateUI();
            }
        });

        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = 1;
                updateUI();
            }
        });

        break_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = 2;
                updateUI();
            }
        });

        break_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = 3;
                updateUI();
            }
        });

        // The checks run in order and the first match shows its message and stops. For example,
        // with mode 1, start set, end null, break_start set and break_end null, the first three
        // checks pass and the "Rehat belum tamat" branch fires. Because the end check sits after
        // the two start checks, nothing more can be logged once end is recorded.
        worker_verification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(worker == null || worker.icno == null){
                    tListener.showMessage("Sila pilih perkerja terlebih dahulu");
                }else {
                    // Start may be logged only once, and every other action requires start to be
                    // recorded already.
                    if(mode == 0 && attendance.start != null){
                        tListener.showMessage("Sudah log masuk");
                    }else if(mode > 0 && attendance.start == null){
                        tListener.showMessage("Belum log masuk");
                    }else if(attendance.end != null){
                        tListener.showMessage("Sudah log keluar");
                    }else if(mode == 1 && attendance.break_start != null && attendance.break_end == null) {
                        tListener.showMessage("Rehat belum tamat");
                    }else if(mode == 2 && attendance.break_start != null){
                        tListener.showMessage("Rehat sudah bermula");
                    }else if(mode == 2 && attendance.break_end != null){
                        tListener.showMessage("Rehat sudah tamat");
                    }else if(mode == 3 && attendance.break_start == null){
                        tListener.showMessage("Rehat belum bermulah");
                    }else if(mode == 3 && attendance.break_end != null){
                        tListener.showMessage("Rehat sudah tamat");
                    }else{
                        // Fingerprint verification is set up for the selected worker's IC number.
                        FingerPrintConfig finger_print_config = new FingerPrintConfig();
                        finger_print_config.icno = worker.icno;
                        finger_print_config.istrainer = true;
                        finger_print_config.showsearch = false;

                        // The mode is the one that passed the checks above at click time, so
                        // switching modes during verification does not change what gets logged.
                        final int checkedmode = mode;
                        // Modes 0 and 1 hit the same URL and differ only by method, POST versus
                        // PUT. Modes 2 and 3 append /break and /break/end and use PUT. For
                        // example, with server S and icno X, mode 3 sends PUT to
                        // S/attendance/X/break/end. Since mode is only ever 0 to 3, ac.url is
                        // always set.
                        final Runnable logAttendance = new Runnable() {
                            @Override
                            public void run() {
                                tListener.setProgressMessage("Logging attendance...");

                                AttendanceLogConfig ac = new AttendanceLogConfig();

                                if(checkedmode == 0){
                                    ac.url = attendanceURL();
                                }else if(checkedmode == 1){
                                    ac.url = attendanceURL();
                                }else if(checkedmode == 2){
                                    ac.url = attendanceURL() + "/break";
                                }else if(checkedmode == 3){
                                    ac.url = attendanceURL() + "/break/end";
                                }
                                ac.method = (checkedmode == 0)? "POST" : "PUT";
                                // Runs only when the server returns a record, so the success
                                // message, the new attendance and closing the progress all happen
                                // together. On failure, AttendanceLog closes the progress itself.
                                AttendanceLog(ac, new AttendanceCallback() {
                                    @Override
                                    public void validAttendance(Attendance at) {
                                        if(checkedmode == 0){
                                            tListener.showMessage("Berjaya log masuk!");
                                        }else if(checkedmode == 1){
                                            tListener.showMessage("Berjaya log keluar!");
                                        }else if(checkedmode == 2){
                                            tListener.showMessage("Berjaya log mula rehat!");
                                        }else if(checkedmode == 3){
                                            tListener.showMessage("Berjaya log tamat rehat!");
                                        }

                                        attendance = at;
                                        updateUI();
                                        tListener.openProgress(false);
                                    }
                                });
                            }
                        };

                        // Opens the progress itself because it can run straight after the
                        // fingerprint screen. On an invalid location it only closes the progress,
                        // with no message from this code.
                        final Runnable checkGPS = new Runnable() {
                            @Override
                            public void run() {
                                tListener.openProgress(true);
                                tListener.setProgressMessage("Checking location validity");

                                tListener.getCurrentGPS(new GPSChecking() {
                                    @Override
                                    public void validGPS(GPSValidity gp) {
                                        if(gp.valid){
                                            // The GPS reply is posted to the UI thread before
                                            // logAttendance touches views and shared fields.
                                            getActivity().runOnUiThread(logAttendance);
                                        }else{
                                            tListener.openProgress(false);
                                        }
                                    }
                                });
                            }
                        };

                        // This is the first step after the rule checks. A failed verification does
                        // nothing. A passed one calls popFragment, then logs either directly or
                        // after the GPS check, depending on skipGPS.
                        tListener.openFingerPrintWithDefault(finger_print_config,new CallbackAPI(){
                            @Override
                            public void fingerPrintFinish(ThumbprintVerification tp) {
                                if (tp.valid){
                                    tListener.popFragment();
                                    if(skipGPS){
                                        getActivity().runOnUiThread(logAttendance);
                                    }else{
                                        getActivity().runOnUiThread(checkGPS);
                                    }
                                }
                            }
                        },AttendanceFragment.this);
                    }
                }
            }
        });

        updateUI();
        return v;
    }

    /**
     * Hides the keyboard of the activity's focused view; with no view in focus there is none.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =  (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Builds the per-worker endpoint from the host's server URL, so it needs a non-null worker.
     * With server S and icno X it returns S/attendance/X.
     */
    private String attendanceURL(){
        return tListener.getServerUrl() + "/attendance/" + worker.icno;
    }

    /**
     * Sends a GET on a background thread and maps reply keys to fields: MULA to start, BALIK to
     * end, REHAT to break_start and MASUK to break_end. Any failure, an "error" reply, or a reply
     * without RECID still passes vb an all-null Attendance, which the screen shows as "N/A".
     */
    private void GetAttendance(final AttendanceCallback vb){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Attendance new_attendance = new Attendance();

                try {
                    URL url = new URL(attendanceURL());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Method type
                    conn.setRequestMethod("GET");

                    conn.setRequestProperty("Content-Type", "application/json");

                    conn.setUseCaches(false);

                    conn.connect();

                    // HttpURLConnection throws IOException here for an HTTP error status, which
                    // lands in the catch below and leaves new_attendance empty.
                    InputStream in = conn.getInputStream();
                    InputStreamReader isw = new InputStreamReader(in, "UTF-8");

                    BufferedReader rd = new BufferedReader(isw);
                    StringBuilder result_json = new StringBuilder();
                    String line;
                    // readLine drops line terminators, so the lines are joined with no separator;
                    // this does not matter for JSON.
                    while ((line = rd.readLine()) != null) {
                        result_json.append(line);
                    }

                    Log.d("DIIMS",result_json.toString());

                    // An unparsable body leaves jdata null, so the code skips straight to the
                    // callback with an empty Attendance.
                    JSONObject jdata=null;
                    try {
                        jdata = new JSONObject(result_json.toString());
                    } catch (JSONException e){

                    }

                    if(jdata != null){
                        try{
                            if(jdata.has("error")){
                                final String terror = jdata.getString("error");
                                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("error","");
                                        tListener.showMessage(terror);
                                    }
                                });
                            }else{
                                if(jdata.has("RECID")){
                                    // isNull is true both for a missing key and for JSON null, so
                                    // either case leaves the field null.
                                    new_attendance.start = jdata.isNull("MULA")? null : jdata.getString("MULA");
                                    new_attendance.end = jdata.isNull("BALIK")? null : jdata.getString("BALIK");
                                    new_attendance.break_end = jdata.isNull("MASUK")? null : jdata.getString("MASUK");
                                    new_attendance.break_start = jdata.isNull("REHAT")? null : jdata.getString("REHAT");
                                }
                            }
                        }catch (JSONException je){

                        }
                    }
                }catch (MalformedURLException mex){
                    Log.d("DIIMS",String.valueOf(mex.getMessage()));
                }catch (IOException ex){
                    Log.d("DIIMS",String.valueOf(ex.getMessage()));
                }

                // This runs after every outcome so the progress opened by the click closes. If the
                // fragment is detached, getActivity is null and neither the progress close nor the
                // callback runs.
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);

                        if(vb != null){
                            vb.validAttendance(new_attendance);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends cf.method with a JSON body and reads the reply the same way as GetAttendance. Only
     * keys that are present are copied, and isvalid becomes true only when RECID is present and
     * all the copies succeed. When it is false, vb is skipped and only the progress closes; an
     * "error" reply also shows its text.
     */
    private void AttendanceLog(final AttendanceLogConfig cf, final AttendanceCallback vb){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                boolean isvalid = false;
                final Attendance current_attendance = new Attendance();
                try {
                    URL url = new URL(cf.url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Method type
                    conn.setRequestMethod(cf.method);
                    conn.setRequestProperty("Content-Type", "application/json");
                    // Allow to send and receive data
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // An empty JSONObject serialises to "{}", so every action sends that same body
                    // and the server tells the actions apart by URL and method.
                    JSONObject jsonParam = new JSONObject();

                    // send an empty JSON body
                    OutputStream os = conn.getOutputStream();
                    os.write(jsonParam.toString().getBytes("UTF-8"));

                    conn.connect();


                    // The body stream is closed before reading the reply, which finishes the
                    // request body.
                    os.close();

                    InputStream in = conn.getInputStream();
                    InputStreamReader isw = new InputStreamReader(in, "UTF-8");

                    BufferedReader rd = new BufferedReader(isw);
                    StringBuilder result_json = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        result_json.append(line);
                    }

                    Log.d("DIIMS",result_json.toString());

                    JSONObject jdata=null;
                    try {
                        jdata = new JSONObject(result_json.toString());
                    } catch (JSONException e){

                    }

                    if(jdata != null){
                        if(jdata.has("error")){
                            isvalid = false;
                            try {
                                final String iserror = jdata.getString("error");
                                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tListener.showMessage(iserror);
                                    }
                                });
                            }catch(Exception ex){
                            }

                        }else{
                            // A reply without RECID leaves isvalid false even when it is valid
                            // JSON.
                            if(jdata.has("RECID")){
                                try{
                                    if(jdata.has("MULA")){
                                        current_attendance.start = jdata.isNull("MULA")? null : jdata.getString("MULA");
                                    }
                                    if(jdata.has("BALIK")){
                                        current_attendance.end = jdata.isNull("BALIK")? null : jdata.getString("BALIK");
                                    }
                                    if(jdata.has("MASUK")){
                                        current_attendance.break_end = jdata.isNull("MASUK")? null : jdata.getString("MASUK");
                                    }
                                    if(jdata.has("REHAT")){
                                        current_attendance.break_start = jdata.isNull("REHAT")? null : jdata.getString("REHAT");
                                    }

                                    // Set only after all four lookups succeed; an exception in any
                                    // of them skips this line and keeps isvalid false.
                                    isvalid = true;
                                }catch(Exception ex){
                                    Log.d("DIIMS-Error",ex.toString());
                                }
                            }
                        }
                    }
                }catch (MalformedURLException ex){
                    Log.d("DIIMS",String.valueOf(ex.getMessage()));
                }catch (IOException ex){
                    Log.d("DIIMS",String.valueOf(ex.getMessage()));
                }

                // Copied into a final local so the UI-thread Runnable below can capture it.
                final boolean finalvalid = isvalid;
                if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(finalvalid){
                            vb.validAttendance(current_attendance);
                        }else{
                            tListener.openProgress(false);
                        }
                    }
                });
            }
        });
    }

    private void AttendanceLogout(final AttendanceCallback vb){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void AttendanceBreakLogin(final AttendanceCallback vb){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    private void AttendanceBreakLogout(final AttendanceCallback vb){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Holds the target of one logging request. The POST default is always overwritten in
     * logAttendance by a method chosen from the mode.
     */
    private class AttendanceLogConfig{
        String url = null;
        String method = "POST";
    }
}
