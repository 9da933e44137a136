/*
 * Shows one training course's date, location, lecturers, start and end times and student counts,
 * and runs fingerprint-based attendance for students and up to two lecturers against a remote
 * server. The host activity, reached through the TrainingAPI listener, supplies the server URL,
 * fingerprint scanning, GPS checks, messages and a progress indicator. setActiveCourse supplies
 * the Course, and updateUI copies its fields into the views once onCreateView has run. A student
 * scan passes a server validity check and a booking check (both only while start1 is unset), then
 * a GPS check unless the "lecture_option" preference turns it off, and finally a POST that admits
 * the student. A lecturer scan passes the GPS check and then POSTs to the course, and the reply
 * rewrites the course's times and counts; all network calls run off the UI thread and report back
 * on it.
 */
package com.peltatro.training;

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
import android.widget.ImageButton;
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

public class CourseFragment extends Fragment {
    public TextView date;
    public TextView start1;
    public TextView end1;
    public TextView start2;
    public TextView end2;
    /**
     * The course being shown, set only through setActiveCourse and read by every handler and task.
     * The lecturer and student click handlers dereference it without a null check, so it has to be
     * set before any of those buttons is tapped. LecturerLogin overwrites its start, end and count
     * fields from the server reply.
     */
    private Course currentcourse;
    public ImageButton camera1;
    public ImageButton camera2;
    public ImageButton fingerprint1;
    public ImageButton fingerprint2;
    public ImageButton student_fingerprint;
    public ImageButton student_camera;
    public TextView lecturer1;
    public TextView lecturer2;
    public TextView location;
    public LinearLayout l;
    /**
     * Null when the hosting context does not implement TrainingAPI. The fingerprint handlers then
     * do nothing, because each one checks it first.
     */
    TrainingAPI tListener;
    TextView active;
    TextView total;
    TextView viewdetail;
    LinearLayout detaillayout;
    /**
     * Stays false until onCreateView has looked up every view, so updateUI cannot touch a view
     * field that is still null.
     */
    boolean isReady = false;
    /**
     * When true, the GPS step is skipped and the admit or lecturer POST runs directly. It is
     * re-read from shared preferences on every onCreateView.
     */
    boolean disableGPSChecking = false;
    @Override
    public void onAttach(Context context) {
        // The cast only happens after the instanceof test, so a host of another type leaves
        // tListener null instead of throwing ClassCastException.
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
     * Description: This is the standard API function used in a fragment to inflate
     * user UI to be displayed on the mobile device.
     *
     *
     * @param inflater - the inflater handler
     * @param container - the parent container
     * @param savedInstanceState - the instance state of the UI
     * @return - the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final Fragment fragment = this;
        final View v =  inflater.inflate(R.layout.fragment_course, container, false);
        // The "lecture_option" key defaults to false, so location checking stays on unless that
        // preference has been set.
        SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        disableGPSChecking = mSharedPref.getBoolean("lecture_option",false);
        lecturer1 = v.findViewById(R.id.lecturer_name1);
        lecturer2 = v.findViewById(R.id.lecturer_name2);
        detaillayout = v.findViewById(R.id.detaillayout);
        viewdetail = v.findViewById(R.id.viewdetail);
        active = v.findViewById(R.id.active);
        total = v.findViewById(R.id.total);
        date = v.findViewById(R.id.train_date);
        start1 = v.findViewById(R.id.train_start1);
        start2 = v.findViewById(R.id.train_start2);
        l = v.findViewById(R.id.lecturer2_layout);
        end1 = v.findViewById(R.id.train_end1);
        end2 = v.findViewById(R.id.train_end2);
        camera1 = v.findViewById(R.id.lecturer_camera1);
        camera2 = v.findViewById(R.id.lecturer_camera2);
        fingerprint1 = v.findViewById(R.id.lecturer_fingerprint1);
        fingerprint2 = v.findViewById(R.id.lecturer_fingerprint2);
        student_fingerprint = v.findViewById(R.id.student_fingerprint);
        location = v.findViewById(R.id.location);
        student_camera = v.findViewById(R.id.student_camera);

        // Student attendance. It is refused while a lecturer session is open. Otherwise a
        // fingerprint scan with search enabled feeds the chain of validity, booking, GPS and admit
        // steps built below.
        student_fingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tListener!=null){
                    // Running means start1 is set and some later time is still missing. With two
                    // lecturers it checks start2, end1 and end2; with one it checks end1 only.
                    // Example: one lecturer, start1 "08:00", end1 null gives running, so the scan
                    // is refused. Once end1 is set, or while start1 is still null, the scan is
                    // allowed.
                    boolean courserunning = (currentcourse.trainer2!=null)?((currentcourse.start1!=null)&&(currentcourse.start1==null || currentcourse.start2==null || currentcourse.end1==null || currentcourse.end2==null)):
                            ((currentcourse.start1!=null)&&(currentcourse.start1==null || currentcourse.end1==null));
                    if(courserunning) {
                        tListener.showMessage("Tidak boleh thumbprint, kursus sedang berjalan");
                    } else {
                        // No icno is preset, so the scanner is opened with search on to find
                        // whichever student is scanned.
                        FingerPrintConfig cf = new FingerPrintConfig();
                        cf.showsearch = true;
                        tListener.openFingerPrintWithDefault(cf, new CallbackAPI() {
                            @Override
                            public void fingerPrintFinish(ThumbprintVerification tp) {

                                // Last step: POSTs the scanned IC number to /course/{id}/student.
                                // The Login task then reports the outcome, pops this fragment on
                                // success and refreshes the views.
                                final Runnable admitStudent = new Runnable() {
                                    @Override
                                    public void run() {
                                        tListener.setProgressMessage("Admitting student to the course...");
                                        Login trlogin = new Login();
                                        trlogin.student = tp.icno;
                                        trlogin.execute(tListener.getServerUrl()+"/course/"+currentcourse.id+"/student");
                                    }
                                };

                                // GPS step. It goes straight to admitStudent when checking is
                                // disabled. Otherwise it asks the host for the current position
                                // and admits only if that position is valid; an invalid position
                                // just closes the progress indicator.
                                final Runnable doGPSCheck = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (disableGPSChecking) {
                                            getActivity().runOnUiThread(admitStudent);
                                        } else {
                                            tListener.openProgress(true);
                                            tListener.setProgressMessage("Searching for current location");
                                            tListener.getCurrentGPS(new GPSChecking() {
                                                @Override
                                                public void validGPS(GPSValidity gp) {
                                                    if (gp.valid) {
                                                        getActivity().runOnUiThread(admitStudent);
                                                    } else {
                                                        tListener.openProgress(false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };

                                // Reports the scan result, then requires a booking only before the
                                // course has started (start1 null). After the start it goes
                                // straight to the GPS step.
                                Runnable bookingCheck = new Runnable() {
                                    @Override
                                    public void run() {
                                        tListener.showMessage((tp.valid)?"Valid":"Not Valid");
                                        if (tp.valid && (tp.icno != null)) {
                                            tListener.openProgress(true);
                                            if(currentcourse.start1==null) {
                                                GetValidBooking vt = new GetValidBooking();
                                                tListener.setProgressMessage("Checking student booking...");
                                                vt.vb = new ValidBookingCallback() {
                                                    @Override
                                                    public void validBooking(boolean b) {
                                                        // A false result also covers network failures and
                                                        // unparsable replies, because GetValidBooking
                                                        // reports false in those cases too.
                                                        if (b) {
                                                            getActivity().runOnUiThread(doGPSCheck);
                                                        }else{
                                                            tListener.showMessage("Booking for the student not found");
                                                        }
                                                    }
                                                };
                                                // The booking lookup is keyed by the scanned IC
                                                // number, with the course kelas and a fixed
                                                // peringkat value of 2 as query parameters.
                                                vt.execute(tListener.getServerUrl() + "/booking/" + tp.icno + "?kelas=" + currentcourse.kelas + "&peringkat=2");
                                            }else{
                                                getActivity().runOnUiThread(doGPSCheck);
                                            }
                                        }
                                    }
                                };

                                  // An invalid scan or a null IC number does nothing beyond the
                                  // updateUI call below. Before the course has started (start1
                                  // null) the student must first pass the server validity check.
                                  // After that only the bookingCheck steps run.
                                  if (tp.valid && (tp.icno != null)) {
                                       if(currentcourse.start1==null){
                                           PersonValidity(tp.icno, new PersonValidCheckCallback() {
                                               @Override
                                               public void personValid() {
                                                   getActivity().runOnUiThread(bookingCheck);
                                               }
                                           });
                                       }else {
                                          getActivity().runOnUiThread(bookingCheck);
                                      }
                                   }
                                // Runs at once, before any of the asynchronous steps above finish.
                                // The tasks call updateUI again when their replies arrive.
                                updateUI();
                            }
                        }, fragment);
                    }
                }
            }
        });

        viewdetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The student list opens only for a course that has a server id. updateUI hides
                // the detail layout in the same case.
                if(currentcourse!=null && currentcourse.id!=null){
                    tListener.openCourseStudentList(currentcourse,fragment);
                }
            }
        });

        // Lecturer 1 attendance. It is refused once both start1 and end1 are recorded. Otherwise
        // it scans against the assigned trainer1 IC number.
        fingerprint1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tListener!=null){
                    // Both times set means lecturer 1 has already logged in and out. With only
                    // start1 set, this tap records the log-out.
                    boolean courseover = (currentcourse.start1!=null)&&(currentcourse.end1!=null);
                    if(courseover){
                        tListener.showMessage("Penceramah Sudah Selesai Log Masuk Dan Log Keluar");
                    }else {
                        FingerPrintConfig cf = new FingerPrintConfig();
                        cf.icno = currentcourse.trainer1;
                        cf.istrainer = true;
                        // Search is offered only when no trainer1 is assigned. Otherwise the scan
                        // is matched against the preset icno.
                        cf.showsearch = (currentcourse.trainer1 == null);
                        tListener.openFingerPrintWithDefault(cf,new CallbackAPI() {
                            @Override
                            public void fingerPrintFinish(final ThumbprintVerification tp) {
                                if (tp.valid && (tp.icno != null)) {

                                    // POSTs the scanned IC number to /course/{id}. LecturerLogin
                                    // copies the returned times and counts into currentcourse.
                                    final Runnable logLecturer = new Runnable() {
                                        @Override
                                        public void run() {
                                            tListener.openProgress(true);
                                            LecturerLogin trlogin = new LecturerLogin();
                                            trlogin.student = tp.icno;
                                            trlogin.execute(tListener.getServerUrl() + "/course/" + currentcourse.id);
                                        }
                                    };

                                    // Same GPS gate as the student flow. A failed position closes
                                    // the progress indicator and sends nothing.
                                    if(disableGPSChecking){
                                        getActivity().runOnUiThread(logLecturer);
                                    }else {
                                        tListener.openProgress(true);
                                        tListener.setProgressMessage("Searching for current location");
                                        tListener.getCurrentGPS(new GPSChecking() {
                                            @Override
                                            public void validGPS(GPSValidity gp) {
                                                if (gp.valid) {
                                                    getActivity().runOnUiThread(logLecturer);
                                                } else {
                                                    tListener.openProgress(false);
                                                }
                                            }
                                        });
                                    }
                                }
                                updateUI();
                            }
                        },fragment);
                    }
                }
            }
        });

        // Lecturer 2 attendance. It is allowed only when a second trainer exists and lecturer 1
        // has both logged in and out, which matches the canprint2 rule in updateUI.
        fingerprint2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(tListener!=null){
                    if(currentcourse.trainer2==null){
                        tListener.showMessage("Hanya 1 penceramah dibenarkan untuk kursus ini");
                    }else {
                        boolean courseover = (currentcourse.start1!=null)&&(currentcourse.end1!=null);
                        if(courseover){
                            FingerPrintConfig cf = new FingerPrintConfig();
                            cf.icno = currentcourse.trainer2;
                            cf.istrainer = true;
                            // trainer2 is non-null in this branch, so this evaluates to false and
                            // the scan is matched against the preset trainer2 IC number.
                            cf.showsearch = (currentcourse.trainer2 == null);
                            tListener.openFingerPrintWithDefault(cf,new CallbackAPI() {
                                @Override
                                public void fingerPrintFinish(final ThumbprintVerification tp) {
                                    if (tp.valid && (tp.icno != null)) {
                                        final Runnable logLecturer = new Runnable() {
                                            @Override
                                            public void run() {
                                                tListener.openProgress(true);
                                                LecturerLogin trlogin = new LecturerLogin();
                                                trlogin.student = tp.icno;
                                                trlogin.execute(tListener.getServerUrl() + "/course/" + currentcourse.id);
                                            }
                                        };

                                        if(disableGPSChecking){
                                            getActivity().runOnUiThread(logLecturer);
                                        }else {
                                            tListener.openProgress(true);
                                            tListener.setProgressMessage("Searching for current location");
                                            tListener.getCurrentGPS(new GPSChecking() {
                                                @Override
                                                public void validGPS(GPSValidity gp) {
                                                    if (gp.valid) {
                                                        getActivity().runOnUiThread(logLecturer);
                                                    } else {
                                                        tListener.openProgress(false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    updateUI();
                                }
                            },fragment);
                        }else{
                            // Reached when lecturer 1 has not yet recorded both start1 and end1.
                            tListener.showMessage("Penceramah pertama belum selesai");
                        }
                    }
                }
            }
        });

        // Set before the first updateUI so that call can fill the freshly inflated views from any
        // course already supplied.
        isReady = true;
        updateUI();
        return v;
    }

    /**
     * This POSTs the student's IC number with TYPE and the course kelas off the UI thread. The
     * callback runs on the UI thread only when the reply has an "ok" key. An "error" key shows
     * that text and closes the progress indicator, and so does any other reply, unparsable body
     * or exception, with the reply or the exception as the text.
     */
    private void PersonValidity(final String icno, final PersonValidCheckCallback callback){
        // The indicator is opened here on the calling thread. Every failure path below closes it,
        // and so does the "ok" path.
        tListener.openProgress(true);
        tListener.setProgressMessage("Checking student validity");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null on the "ok" and "error" paths, which show their own messages. Any
                // other outcome stores a text that the single block at the end shows.
                String failure = null;
                try {
                    URL url = new URL(tListener.getServerUrl()+"/validity/"+icno);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    JSONObject postDataParams = new JSONObject();
                    try {
                        postDataParams.put("TYPE","KPP01");
                        postDataParams.put("KELAS",currentcourse.kelas);
                    } catch (JSONException e) {

                    }

                    // The JSON body is written through the connection's output stream, whose
                    // getOutputStream call opens the connection, before the reply is read.
                    OutputStream os = connection.getOutputStream();
                    os.write(postDataParams.toString().getBytes("UTF-8"));
                    connection.connect();
                    os.close();
                    InputStream in = connection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                    BufferedReader reader = new BufferedReader(isw);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.d("DIIMS", sb.toString());
                    JSONObject json = null;
                    try {
                        json = new JSONObject(sb.toString());
                        // Only the presence of the "ok" key counts here, not its value. The
                        // callback runs after the message and after the indicator closes.
                        if (json.has("ok")) {
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage("Student is valid");
                                    tListener.openProgress(false);
                                    callback.personValid();
                                }
                            });
                        } else if(json.has("error")){
                            final String error = json.getString("error");
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(error);
                                    tListener.openProgress(false);
                                }
                            });
                        } else {
                            // Valid JSON with neither key: the raw reply text itself becomes the
                            // failure message.
                            failure = sb.toString();
                        }
                    } catch (JSONException j) {
                        failure = j.toString();
                    }
                }catch(Exception e){
                    failure = e.toString();
                }
                // Copied into a final local so the UI-thread Runnable can capture it. Nothing is
                // posted when the fragment is no longer attached to an activity.
                final String error = failure;
                if (error != null && getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.showMessage(error);
                        tListener.openProgress(false);
                    }
                });
            }
        });
    }

    /**
     * Only stores the course and does not refresh the views. The next updateUI call, in
     * onCreateView or after a reply, shows it.
     */
    public void setActiveCourse(Course cs){
        currentcourse = cs;
    }

    /**
     * Copies the course into the views and decides which lecturer controls are shown. It does
     * nothing until both a course and the inflated views exist.
     */
    private void updateUI(){
        if(currentcourse!=null && isReady){
            detaillayout.setVisibility((currentcourse.id!=null)?View.VISIBLE:View.GONE);
            // Non-positive counts display as "0". Example: active -1 shows "0", and active 12
            // shows "12".
            active.setText((currentcourse.active>0)?(currentcourse.active+""):"0");
            total.setText((currentcourse.total>0)?(currentcourse.total+""):"0");
            lecturer1.setText(currentcourse.trainer1);
            location.setText(currentcourse.location);
            l.setVisibility((currentcourse.trainer2!=null)?View.VISIBLE:View.GONE);
            lecturer2.setText(currentcourse.trainer2);
            date.setText(currentcourse.date);
            end1.setText(currentcourse.end1);
            end2.setText(currentcourse.end2);
            start1.setText(currentcourse.start1);
            start2.setText(currentcourse.start2);
            // Lecturer 1 controls stay visible until both of its times are recorded. Example:
            // start1 "08:00" with end1 null still shows them for the log-out scan.
            boolean canprint1 = (currentcourse.trainer1!=null) && (currentcourse.start1==null || currentcourse.end1==null) ;
            // Lecturer 2 controls appear only after lecturer 1 has both times, and only until
            // lecturer 2 has both. Example: start1 "08:00", end1 "10:00", start2 null shows them.
            boolean canprint2 = (currentcourse.trainer2!=null) && (currentcourse.start1!=null && currentcourse.end1!=null) && (currentcourse.start2==null || currentcourse.end2==null) ;
            fingerprint1.setVisibility((canprint1)?View.VISIBLE:View.GONE);
            camera1.setVisibility((canprint1)?View.VISIBLE:View.GONE);
            fingerprint2.setVisibility((canprint2)?View.VISIBLE:View.GONE);
            camera2.setVisibility((canprint2)?View.VISIBLE:View.GONE);
        }
    }


    /**
     * GETs the booking URL and passes a yes/no result to vb on the UI thread. The result is true
     * only for a JSON reply that has "RECID" or "pass" and no "error".
     */
    class GetValidBooking extends AsyncTask<String, String , String >
    {
        public ValidBookingCallback vb;
        @Override
        protected String doInBackground(String... urlpath) {
            boolean validbooking = false;
            try {
                URL url = new URL(urlpath[0]);
                Log.d("Path",urlpath[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches(false);
                connection.connect();
                InputStream in = connection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                BufferedReader reader = new BufferedReader(isw);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                Log.d("DIIMS", sb.toString());
                JSONObject json = null ;
                try{
                    // An unparsable body leaves json null, so the result stays false and nothing
                    // is shown beyond the log.
                    json = new JSONObject(sb.toString());
                }catch(JSONException j){

                }
                if(json!=null){
                    try {
                        // The server's error text is shown, and the callback still receives false
                        // below.
                        if (json.has("error")) {
                            final String terror = json.getString("error");
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("error","");
                                    tListener.showMessage(terror);
                                }
                            });
                        }else if(json.has("RECID")) {
                            validbooking = true;
                        }else if(json.has("pass")){
                            validbooking = true;
                        }
                    }catch(JSONException j){

                    }
                }
            } catch (MalformedURLException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            }
            // The callback is reached on every path, including IO and URL failures. It closes the
            // progress indicator first, so a later step has to reopen it.
            final boolean isvalid = validbooking;
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);
                    if(GetValidBooking.this.vb!=null){
                        GetValidBooking.this.vb.validBooking(isvalid);
                    }
                }
            });
            return null;
        }
    }

    /**
     * POSTs one IC number under the "pelajar" key. The admit flow uses it for
     * /course/{id}/student.
     */
    class Login extends AsyncTask<String, String , String >
    {

        public String student = null;

        @Override
        protected String doInBackground(String... urlpath) {
            boolean ispass = false;
            try {

                URL url = new URL(urlpath[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                JSONObject postDataParams = new JSONObject();
                try {
                    postDataParams.put("pelajar", student);
                } catch (JSONException e) {

                }

                OutputStream os = connection.getOutputStream();
                os.write(postDataParams.toString().getBytes("UTF-8"));
                connection.connect();
                os.close();
                InputStream in = connection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                BufferedReader reader = new BufferedReader(isw);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                Log.d("DIIMS", sb.toString());
                JSONObject json = null ;
                try{
                    json = new JSONObject(sb.toString());
                }catch(JSONException j){

                }
                if(json!=null) {
                   // Any parsed reply without an "error" key counts as success, whatever else it
                   // contains.
                   if(!json.has("error")){
                       ispass = true;
                       if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               tListener.showMessage("Pelajar berjaya log masuk/keluar kursus");
                           }
                       });
                   }else {
                       try{
                           final String error = json.getString("error");
                           if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   tListener.showMessage(error);
                               }
                           });
                       }catch(Exception e){

                       }
                   }
                }
            } catch (MalformedURLException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));

            } catch (IOException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            }

            // On success the fragment is popped from the host. In every case the indicator is
            // closed and the views are refreshed, but only while an activity is attached.
            final boolean pass = ispass;
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pass){
                        tListener.popFragment();
                    }
                    tListener.openProgress(false);
                    updateUI();
                }
            });
            return null;
        }
    }

    /**
     * POSTs the lecturer's IC number under the "jurulatih" key to /course/{id}. A reply carrying
     * "RECID" is treated as the updated course record.
     */
    class LecturerLogin extends AsyncTask<String, String , String >
    {
        public String student = null;

        @Override
        protected String doInBackground(String... urlpath) {
            boolean ispass = false;
            try {

                URL url = new URL(urlpath[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                JSONObject postDataParams = new JSONObject();
                try {
                    postDataParams.put("jurulatih", student);
                } catch (JSONException e) {

                }

                OutputStream os = connection.getOutputStream();
                os.write(postDataParams.toString().getBytes("UTF-8"));
                connection.connect();
                os.close();
                InputStream in = connection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                BufferedReader reader = new BufferedReader(isw);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                Log.d("DIIMS", sb.toString());

                JSONObject json = null ;
                try{
                    json = new JSONObject(sb.toString());
                }catch(JSONException j){

                }
                if(json!=null) {
                    // Shows the server's error text. ispass stays false, so the fragment is not
                    // popped.
                    if(json.has("error")){
                        ispass = false;
                        try {
                            final String error = json.getString("error");
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(error);
                                }
                            });
                        }catch(Exception e){

                        }
                    }else if(json.has("RECID")){
                        try{
                            // org.json's isNull is true both for a JSON null and for a missing
                            // key, so an absent MULA or TAMAT field clears the stored time.
                            currentcourse.end1 = (json.isNull("TAMAT1"))?null:json.getString("TAMAT1");
                            currentcourse.end2 = (json.isNull("TAMAT2"))?null:json.getString("TAMAT2");
                            currentcourse.start1 =  (json.isNull("MULA1"))?null:json.getString("MULA1");
                            currentcourse.start2 =  (json.isNull("MULA2"))?null:json.getString("MULA2");
                            // Missing counts become 0. An exception part-way through leaves the
                            // fields assigned before it already updated.
                            currentcourse.active = (json.has("activetotal"))?json.getInt("activetotal"):0;
                            currentcourse.total = (json.has("alltotal"))?json.getInt("alltotal"):0;
                        }catch(Exception e){

                        }
                        // A reply with neither "error" nor "RECID" leaves ispass false and shows
                        // no message. Only the indicator closes below.
                        ispass = true;
                        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tListener.showMessage("Penceramah berjaya log masuk/log keluar kursus");
                                updateUI();
                            }
                        });
                    }
                }
                // Reached only when no IOException was thrown above.
                connection.disconnect();
            } catch (MalformedURLException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            }
            // A successful log-in or log-out pops this fragment after the success message and view
            // refresh posted above.
            final boolean pass = ispass;
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pass){
                        tListener.popFragment();
                    }
                    tListener.openProgress(false);
                    updateUI();
                }
            });
            return null;
        }
    }

    /**
     * The one-method hook that PersonValidity calls on the UI thread after an "ok" reply. The
     * student flow uses it to continue to the booking check.
     */
    private interface PersonValidCheckCallback {
        void personValid();
    }
}
