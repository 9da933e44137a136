/*
 * Drives one training-session screen. The user picks a class and a vehicle, and the trainer and
 * the student each pass a fingerprint check and server checks. Once both verifications are valid,
 * the session is started with a POST to /training or, when it already has an id, ended with a PUT
 * to /training/{id}. updateUI redraws the views from the shared train object, the two
 * ThumbprintVerification fields and gpstracked, and does nothing until onCreateView sets isready.
 * Network and database work runs off the UI thread and comes back through runOnUiThread to the
 * host's TrainingAPI methods.
 */
package com.peltatro.training;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.peltatro.training.database.GPSTrack;
import com.peltatro.training.database.TrainingTrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its host to implement TrainingAPI, because nearly every handler and background step
 * calls through tListener for messages, the progress dialog, navigation, the server URL and the
 * database.
 */
public class TrainingFragment extends Fragment {

    Button create_new;
    Button open_existing;
    Button btnClassD;
    Button btnClassDA;
    Button btnClassB;
    Button btnClassB2;
    Button btnClassE;
    LinearLayout result;
    Button result_pass;
    Button result_fail;
    TextView stage;
    LinearLayout statuscontainer;
    Button viewstatus;
    EditText vehicle_list;
    Button select_vehicle;
    Spinner vehicle_class;
    Spinner class_type;
    /**
     * Assigned in onAttach only when the attaching context implements TrainingAPI. It supplies the
     * base server URL that every request here prefixes, and the DAO used for the local GPS track
     * rows.
     */
    TrainingAPI tListener;
    ImageButton lecturer_fingerprint;
    ImageButton lecturer_camera;
    ImageButton student_fingerprint;
    ImageButton student_camera;
    TextView lecturer_name;
    TextView student_name;
    TextView lecturer_validity;
    TextView student_validity;
    TextView platno;
    TextView train_start;
    TextView train_end;
    TextView train_date;
    /**
     * The results of the latest student and lecturer fingerprint checks. checkValidity needs both
     * valid flags set before it starts or ends a session. Both objects are replaced by
     * setTraining, create_new and each fingerprint callback, and StartTraining and a successful
     * EndTraining clear their valid flags afterwards.
     */
    ThumbprintVerification student_verify = new ThumbprintVerification();
    ThumbprintVerification lecturer_verify = new ThumbprintVerification();
    /**
     * The session being edited, shared by every handler. A null id sends the flows down the start
     * path with extra server checks. An id with a null end means a running session, and a set
     * start and end makes the fingerprint handlers stop with a message.
     */
    Training train = new Training();
    Switch trackswitch;
    Button viewgpstrack;
    /**
     * Copied from the gps_track preference in onCreateView. When true, a fingerprint tap on a new
     * session first checks location permission, and a successful start inserts a TrainingTrack row
     * and starts the GPS service.
     */
    boolean enabletracking = false;
    /**
     * Decides whether updateUI shows the track views. fetchGPSTrack sets it from the local
     * database for a running session or from the server reply for an ended one, and a tracked
     * start sets it to true.
     */
    boolean gpstracked = false;
    LinearLayout trackcontainer;
    /**
     * Points of an ended session downloaded by fetchGPSTrack. The view-track button hands this
     * list over for ended sessions instead of reading the local database.
     */
    List<GPSTrack> completeGPS = new ArrayList<GPSTrack>();

    ArrayList<IdSelection> stagelist;
    /**
     * Guards updateUI, which touches view fields that are only bound in onCreateView. Before that,
     * setTraining and other callers only change the stored state.
     */
    boolean isready = false;
    /**
     * Read from the lecture_option preference. When true, the location lookups in the fingerprint
     * flows and before start or end are skipped, and StartTraining and EndTraining leave lat and
     * lng out of the request body.
     */
    boolean skipGPS = false;


    @Override
    public void onAttach(Context context) {
        // A context that doesn't implement TrainingAPI leaves tListener unchanged.
        if(context instanceof TrainingAPI) {
            this.tListener = (TrainingAPI)context;
        }
        super.onAttach(context);
    }

    /**
     * Receives the plate and class parsed by checkCarValidity, called on the UI thread after the
     * progress has been closed.
     */
    private interface VehicleCheckCallback {
        void vehicleReturned(Vehicle v);
    }

    /**
     * Called on the UI thread only when PersonValidity gets an ok reply. There is no failure
     * counterpart, so after an error message the calling flow simply ends there.
     */
    private interface PersonValidCheckCallback {
        void personValid();
    }

    /**
     * icno is appended to the validity URL. trainer picks the progress and success texts and is
     * sent in the body as istrainer.
     */
    private class PersonValidCheckOption {
        String icno = null;
        boolean trainer = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads a session into the screen with new verification objects whose icno is copied from the
     * training. This lets updateUI show the stored trainer and student numbers. fetchGPSTrack is
     * not called here; it runs from onCreateView.
     */
    public void setTraining(Training t) {
        train = t;
        student_verify = new ThumbprintVerification();
        lecturer_verify = new ThumbprintVerification();
        lecturer_verify.icno = this.train.trainer;
        student_verify.icno = this.train.student;

        // Has no visible effect until onCreateView has set isready; the stored train is then drawn
        // by the updateUI call at the end of onCreateView.
        updateUI();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_training, container, false);
        // gps_track and lecture_option are read only here, so a change to either takes effect the
        // next time the view is created. updateUI reads device_option again on every call.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        enabletracking = sp.getBoolean("gps_track", false);

        lecturer_name = (TextView)v.findViewById(R.id.lecturer_name);
        skipGPS = sp.getBoolean("lecture_option", false);
        trackcontainer = (LinearLayout)v.findViewById(R.id.trackcontainer);
        viewgpstrack = (Button)v.findViewById(R.id.viewgpstrack);
        lecturer_fingerprint = (ImageButton)v.findViewById(R.id.lecturer_fingerprint);
        lecturer_camera = (ImageButton)v.findViewById(R.id.lecturer_camera);
        lecturer_validity = (TextView)v.findViewById(R.id.lecturer_validity);
        student_fingerprint = (ImageButton)v.findViewById(R.id.student_fingerprint);
        student_validity = (TextView)v.findViewById(R.id.student_validity);
        student_name = (TextView)v.findViewById(R.id.student_name);
        student_camera = (ImageButton)v.findViewById(R.id.student_camera);
        select_vehicle = (Button)v.findViewById(R.id.select_vehicle);
        statuscontainer = (LinearLayout)v.findViewById(R.id.statuscontainer);
        platno = (TextView)v.findViewById(R.id.platno);
        btnClassD = (Button)v.findViewById(R.id.D);
        btnClassDA = (Button)v.findViewById(R.id.DA);
        btnClassB = (Button)v.findViewById(R.id.B);
        btnClassB2 = (Button)v.findViewById(R.id.B2);
        btnClassE = (Button)v.findViewById(R.id.E);
        viewstatus = (Button)v.findViewById(R.id.viewstatus);
        result_pass = (Button)v.findViewById(R.id.result_pass);
        result_fail = (Button)v.findViewById(R.id.result_fail);
        result = (LinearLayout)v.findViewById(R.id.result);
        trackswitch = (Switch) v.findViewById(R.id.trackswitch);
        trackswitch.setChecked(enabletracking);

        viewgpstrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running session's points are read from the local database off the UI thread
                // and opened once the read finishes. An ended session uses completeGPS as fetched
                // from the server. A session without an id does nothing on this tap.
                if(train.id != null && train.end == null) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Synchronizes on the object allDao returns, as the start, end and
                            // checkValidity database steps do. These blocks exclude each other
                            // only if allDao returns the same instance each time.
                            synchronized (tListener.fetchDatabase().allDao()) {
                                final List<GPSTrack> list = tListener.fetchDatabase().allDao().getSpecificTrainingGPS(train.id);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tListener.openGPSTrackingList(list);
                                    }
                                });
                            }
                        }
                    });
                } else if(train.id != null && train.end != null) {
                    tListener.openGPSTrackingList(completeGPS);
                }
            }
        });
        // With device_option set, the vehicle comes from the default_vehicle preference and the B,
        // B2 and E buttons are hidden. The class buttons then keep the plate instead of clearing
        // it, and updateUI hides the vehicle picker.
        final boolean deviceOption = sp.getBoolean("device_option", false);

        if(deviceOption) {
            btnClassB.setVisibility(View.GONE);
            btnClassB2.setVisibility(View.GONE);
            btnClassE.setVisibility(View.GONE);
            train.platno = sp.getString("default_vehicle", null);
        } else {
            // Without device_option, B and B2 are made visible only when the current train has
            // peringkat 4. For other values their visibility is not touched here.
            if(train.peringkat == 4) {
                btnClassB.setVisibility(View.VISIBLE);
                btnClassB2.setVisibility(View.VISIBLE);
            }
        }

        result_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pass button stores L. updateUI colours result_pass green for it, and
                // EndTraining sends this value as KEP for a peringkat 4 session.
                train.pass = "L";
                updateUI();
            }
        });

        result_fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fail button stores K, which updateUI shows with colorReds on result_fail. A
                // started peringkat 4 session can't be verified again until one of the two buttons
                // has been pressed.
                train.pass = "K";
                updateUI();
            }
        });

        stage = (TextView)v.findViewById(R.id.stage);
        vehicle_list = (EditText)v.findViewById(R.id.vehicle_list);

        vehicle_list.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers the lookup. GetValidVehicle then sets
                // train.platno from the reply's NOPLAT, and returning true consumes the action so
                // no other handler gets it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchVehicle(vehicle_list.getText().toString());
                    // Clearing focus and hiding the keyboard end the edit once the lookup has been
                    // sent.
                    vehicle_list.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vehicle_list.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        create_new = (Button)v.findViewById(R.id.create_new);
        open_existing = (Button)v.findViewById(R.id.open_existing);
        train_date = (TextView)v.findViewById(R.id.train_date);
        train_end = (TextView)v.findViewById(R.id.train_end);
        train_start = (TextView)v.findViewById(R.id.train_start);
        btnClassD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        train.kelas = "D";
                        // On a new session, picking a class drops the chosen plate so a vehicle
                        // picked for another class isn't carried over; the car check before
                        // verification compares the vehicle's class with this one. Started
                        // sessions and device_option keep the plate.
                        if(train.id == null && !deviceOption){
                            train.platno = null;
                        }
                        updateUI();
                    }
        });

        btnClassB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                train.kelas = "B";
                // Same plate rule as the D button: cleared only for a new session without
                // device_option.
                if(train.id == null && !deviceOption){
                    train.platno = null;

                }
                updateUI();
            }
        });

        btnClassB2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                train.kelas = "B2";
                if(train.id == null && !deviceOption){
                    train.platno = null;

                }
                updateUI();
            }
        });

        btnClassE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                train.kelas = "E";
                if(train.id == null && !deviceOption){
                    train.platno = null;
                }
                updateUI();
            }

        });
        // Captured because inside the anonymous listeners below, this refers to the listener. It's
        // passed to the host as the caller of the vehicle list and the fingerprint screens.
        final TrainingFragment fragment = this;
        select_vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vehicle list is filtered by the chosen class, so a class must be picked
                // first. On a pick, the list screen is popped, the progress shown, and the plate
                // looked up again with searchVehicle, whose reply closes the progress and sets
                // train.platno.
                if (train.kelas != null) {
                    tListener.openVehicleList(train.kelas, new VehicleCallback() {
                        @Override
                        public void vehicleSelected(Vehicle v) {
                            tListener.popFragment();
                            tListener.openProgress(true);
                            searchVehicle(v.platno);

                        }
                    }, fragment);
                } else {
                    tListener.showMessage("Sila pilih kelas dahulu");
                }
            }
        });



        btnClassDA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                train.kelas = "DA";
                // Same plate rule as the other class buttons.
                if(train.id ==null && !deviceOption){
                    train.platno = null;
                }
                updateUI();
            }

        });

        open_existing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open training list
                tListener.openList();
            }
        });

        create_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts over with a blank Training and fresh verifications, so both indicators
                // show red and the names show their placeholders.
                train = new Training();
                lecturer_verify = new ThumbprintVerification();
                student_verify = new ThumbprintVerification();
                updateUI();
            }
        });

        lecturer_fingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lecturer flow runs in stages, each posting the next to the UI thread. The
                // stages are: location permission when tracking a new session, a server vehicle
                // check for new sessions, local preconditions, the fingerprint screen, a trainer
                // validity check for new sessions, and an optional location check before
                // checkValidity. Any failed stage stops with a message.
                if(tListener != null) {

                    final Runnable thumbprintCheck = new Runnable() {
                        @Override
                        public void run() {
                            // Checked in this order, stopping at the first failure: session
                            // finished, no class, no vehicle, and finally a started peringkat 4
                            // session without a result. That last check matters because ending
                            // such a session sends the result as KEP.
                            if(train.start != null && train.end != null) {
                                tListener.showMessage("Latihan sudah tamat");
                                return;
                            }
                            if(train.kelas == null) {
                                tListener.showMessage("Kelas tidak dipilih");
                                return;
                            }
                            if(train.platno == null) {
                                tListener.showMessage("Sila pilih kereta terlebih dahulu");
                                return;
                            }

                            if(train.peringkat == 4 && train.start != null && train.pass == null) {
                                tListener.showMessage("Keputusan ujian QTI tidak dipilih");
                                return;
                            }

                            // For a started session, the fingerprint screen is preset with the
                            // stored trainer number. For a new session, or one with no trainer,
                            // icno is null and showsearch is true, so the user can search for the
                            // person.
                            FingerPrintConfig cf = new FingerPrintConfig();
                            cf.icno = train.id != null ? train.trainer : null;
                            cf.istrainer = true;
                            cf.showsearch = train.id == null || train.trainer == null;

                            tListener.openFingerPrintWithDefault(cf, new CallbackAPI() {
                                @Override
                                public void fingerPrintFinish(final ThumbprintVerification tp) {
                                    // Stored before any check, so even an invalid scan replaces
                                    // the previous verification and shows red on the next
                                    // updateUI.
                                    lecturer_verify = tp;
                                    final Runnable perform = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Peringkat 2 with class D or DA records the trainer
                                            // without any location step. Every other case goes
                                            // through checkIn: directly when skipGPS is set, or
                                            // after a location lookup. Both paths record the
                                            // trainer the same way.
                                            if(train.peringkat == 2 && (train.kelas.equals("D") || train.kelas.equals("DA"))) {
                                                tListener.openProgress(false);
                                                // Only a valid result with a number overwrites
                                                // train.trainer. checkValidity may then start or end
                                                // the session, and popFragment is called after it.
                                                if (tp.icno != null && tp.valid)
                                                    train.trainer = tp.icno;
                                                updateUI();
                                                if (tp.valid) {
                                                    checkValidity();
                                                    tListener.popFragment();
                                                }
                                            } else {
                                                final Runnable checkIn = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tListener.openProgress(false);
                                                        if (tp.icno != null && tp.valid)
                                                            train.trainer = tp.icno;
                                                        updateUI();
                                                        if (tp.valid) {
                                                            checkValidity();
                                                            tListener.popFragment();
                                                        }
                                                    }
                                                };
                                                if (skipGPS) {
                                                    tListener.openProgress(false);
                                                    getActivity().runOnUiThread(checkIn);
                                                } else {
                                                    tListener.openProgress(true);
                                                    tListener.setProgressMessage("Searching for current location");
                                                    // When the location comes back not valid, checkIn
                                                    // never runs. The trainer is not recorded,
                                                    // checkValidity is not called and popFragment is not
                                                    // reached.
                                                    tListener.getCurrentGPS(new GPSChecking() {
                                                        @Override
                                                        public void validGPS(GPSValidity b) {
                                                            tListener.openProgress(false);
                                                            if (b.valid) {
                                                                getActivity().runOnUiThread(checkIn);
                                                            }
                                                        }
                                                    });
                                                }
                                            }

                                        }
                                    };

                                    // An invalid scan only shows a message here and the flow
                                    // continues. Because checkIn looks at tp.valid again, the
                                    // trainer is not recorded and checkValidity is not called.
                                    if(!tp.valid) {
                                        tListener.showMessage("Invalid thumbprint verification");
                                    }
                                    // A new session asks the server whether this trainer is valid
                                    // for the chosen peringkat and class before going on. A
                                    // started session goes straight to perform.
                                    if(train.id == null) {
                                        PersonValidCheckOption personValidCheckOption = new PersonValidCheckOption();
                                        personValidCheckOption.trainer = true;
                                        personValidCheckOption.icno = tp.icno;
                                        PersonValidity(personValidCheckOption, new PersonValidCheckCallback() {
                                            @Override
                                            public void personValid() {
                                                // PersonValidity closes the progress just before
                                                // calling back, so it's reopened for the steps in
                                                // perform, which close it again on each branch.
                                                tListener.openProgress(true);
                                                getActivity().runOnUiThread(perform);
                                            }
                                        });
                                    } else {
                                        getActivity().runOnUiThread(perform);
                                    }

                                }
                            }, fragment);
                        }
                    };

                    // For a new session with a plate and class, the vehicle is looked up on the
                    // server and its class must equal train.kelas. In any other case it goes
                    // straight to thumbprintCheck, which then reports the missing class or plate.
                    final Runnable checkcarvalidity = new Runnable() {
                        @Override
                        public void run() {
                            if(train.id == null && train.platno != null && train.kelas != null) {
                                checkCarValidity(train.platno, new VehicleCheckCallback() {
                                    @Override
                                    public void vehicleReturned(Vehicle vehicle) {
                                        // The classes are compared as exact strings; for example,
                                        // a vehicle of class DA returned for a D session stops the
                                        // flow with this message.
                                        if(vehicle.kelas != null && vehicle.kelas.equals(train.kelas)) {
                                            getActivity().runOnUiThread(thumbprintCheck);
                                        } else {
                                            tListener.showMessage("Vehicle kelas doesn't match the current training kelas");
                                        }
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(thumbprintCheck);
                            }
                        }
                    };

                    // Location permission is asked for only when tracking is enabled and no
                    // training is open. Both fine and coarse location must be granted, or the flow
                    // stops with a message.
                    if(enabletracking && train.id == null) {
                        // permissionChecking is handed the rest of the flow as a Runnable. After
                        // it runs, the grant state of both permissions is read again here before
                        // continuing.
                        tListener.permissionChecking(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    getActivity().runOnUiThread(checkcarvalidity);
                                } else {
                                    tListener.showMessage("GPS permission wasn't granted. Unable to activate gps tracking");
                                }
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(checkcarvalidity);
                    }

                }
            }
        });

        // Follows the lecturer flow up to the fingerprint screen. It differs after that: an
        // invalid scan ends the flow at once, and outside peringkat 2 a new session also needs a
        // booking or schedule reply before the location step.
        student_fingerprint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Runnable thumbprintCheck = new Runnable() {
                    @Override
                    public void run() {
                        // The null check on tListener happens inside the runnable, after the
                        // permission and car steps have already used it.
                        if(tListener != null) {
                            if(train.start != null && train.end != null) {
                                tListener.showMessage("Latihan sudah tamat");
                                return;
                            }
                            if(train.kelas == null) {
                                tListener.showMessage("Kelas tidak dipilih");
                                return;
                            }
                            if(train.platno == null) {
                                tListener.showMessage("Sila pilih kereta terlebih dahulu");
                                return;
                            }

                            if(train.peringkat == 4 && train.start != null && train.pass == null) {
                                tListener.showMessage("Keputusan ujian QTI tidak dipilih");
                                return;
                            }

                            FingerPrintConfig cf = new FingerPrintConfig();
                            // Same preset rule as the lecturer, using train.student. istrainer is
                            // left at its default for this screen.
                            cf.icno = train.id != null ? train.student : null;
                            cf.showsearch = train.id == null || train.student == null;

                            tListener.openFingerPrintWithDefault(cf, new CallbackAPI() {
                                @Override
                                public void fingerPrintFinish(final ThumbprintVerification tp) {
                                    // Stored before the validity test, so a failed scan still
                                    // replaces the previous student verification and shows red.
                                    student_verify = tp;
                                    if(!tp.valid) {
                                        tListener.showMessage("Invalid thumbprint verification");
                                        return;
                                    } else {
                                        // Records the student only for a valid result with a
                                        // number, then gives checkValidity the chance to start or
                                        // end the session and closes the fingerprint screen.
                                        final Runnable checkIn = new Runnable() {
                                            @Override
                                            public void run() {
                                                tListener.openProgress(false);
                                                if (tp.valid && tp.icno != null)
                                                    train.student = tp.icno;
                                                updateUI();
                                                if (tp.valid) {
                                                    checkValidity();
                                                    tListener.popFragment();
                                                }
                                            }
                                        };

                                        final Runnable gpsCheck = new Runnable() {
                                            @Override
                                            public void run() {
                                                // With skipGPS the progress is closed and checkIn
                                                // runs at once. Otherwise checkIn runs only when the
                                                // location lookup reports valid.
                                                if (skipGPS) {
                                                    tListener.openProgress(false);
                                                    getActivity().runOnUiThread(checkIn);
                                                } else {
                                                    tListener.openProgress(true);
                                                    tListener.setProgressMessage("Searching for current location");
                                                    tListener.getCurrentGPS(new GPSChecking() {
                                                        @Override
                                                        public void validGPS(GPSValidity gp) {
                                                            tListener.openProgress(false);
                                                            if (gp.valid) {
                                                                getActivity().runOnUiThread(checkIn);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        };

                                        final Runnable bookingCheck = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only new sessions need a booking; started ones
                                                // continue to gpsCheck. GetValidBooking closes the
                                                // progress itself and passes a flag, and only true
                                                // continues.
                                                if(train.id == null) {
                                                    tListener.openProgress(true);
                                                    tListener.setProgressMessage("Checking for valid booking");
                                                    GetValidBooking gv = new GetValidBooking();
                                                    gv.vb = new ValidBookingCallback() {
                                                        @Override
                                                        public void validBooking(boolean b) {
                                                            tListener.openProgress(false);
                                                            if (b) {
                                                                getActivity().runOnUiThread(gpsCheck);
                                                            }
                                                        }
                                                    };
                                                    // Peringkat 1 queries /booking/ and any other value
                                                    // /schedule/. For example, a student S1 in class B
                                                    // at peringkat 4 gives
                                                    // {server}/schedule/S1?kelas=B&peringkat=4.
                                                    String url = tListener.getServerUrl() + (train.peringkat == 1 ? "/booking/" : "/schedule/") + tp.icno + "?kelas=" + train.kelas + "&peringkat=" + train.peringkat;
                                                    gv.execute(url);
                                                } else {
                                                    getActivity().runOnUiThread(gpsCheck);
                                                }
                                            }
                                        };

                                        final Runnable perform = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Routing by peringkat: 2 with D or DA records the
                                                // student straight away, and 2 with another class
                                                // needs only the location step. Any other value goes
                                                // through the booking check first.
                                                if(train.peringkat == 2 && (train.kelas.equals("D") || train.kelas.equals("DA"))) {
                                                    getActivity().runOnUiThread(checkIn);
                                                } else if(train.peringkat == 2){
                                                    getActivity().runOnUiThread(gpsCheck);
                                                } else {
                                                    getActivity().runOnUiThread(bookingCheck);
                                                }
                                            }
                                        };
                                        // A new session asks the server whether this student is
                                        // valid before routing. A started session is routed at
                                        // once.
                                        if(train.id == null) {
                                            PersonValidCheckOption personValid = new PersonValidCheckOption();
                                            personValid.icno = tp.icno;
                                            PersonValidity(personValid, new PersonValidCheckCallback() {
                                                @Override
                                                public void personValid() {
                                                    // Reopens the progress that PersonValidity closed
                                                    // before calling back. bookingCheck and gpsCheck
                                                    // then show and close it for their own steps.
                                                    tListener.openProgress(true);
                                                    getActivity().runOnUiThread(perform);
                                                }
                                            });
                                        } else {
                                            getActivity().runOnUiThread(perform);
                                        }
                                    }
                                }
                            }, fragment);
                        }
                    }
                };

                final Runnable checkcarvalidity = new Runnable() {
                    @Override
                    public void run() {
                        // Same vehicle rule as the lecturer flow: the server's class must equal
                        // train.kelas for a new session.
                        if(train.id == null && train.kelas != null && train.platno != null) {
                            checkCarValidity(train.platno, new VehicleCheckCallback() {
                                @Override
                                public void vehicleReturned(Vehicle vehicle) {
                                    if(vehicle.kelas != null && vehicle.kelas.equals(train.kelas)) {
                                        getActivity().runOnUiThread(thumbprintCheck);
                                    } else {
                                        tListener.showMessage("Vehicle doesn't match the current training class");
                                    }
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(thumbprintCheck);
                        }
                    }
                };

                if(enabletracking && train.id == null) {
                    tListener.permissionChecking(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                getActivity().runOnUiThread(checkcarvalidity);
                            } else {
                                tListener.showMessage("GPS permission wasn't granted. Unable to activate gps tracking");
                            }
                        }
                    });
                } else {
                    getActivity().runOnUiThread(checkcarvalidity);
                }
            }
        });

        student_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        lecturer_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Runs before isready is set. Its result reaches the views through an updateUI it posts to
        // the UI thread once its background work is done.
        fetchGPSTrack();
        // From here on updateUI may touch the bound views. The call below draws the
        // preference-driven plate and any state setTraining stored earlier.
        isready = true;
        updateUI();

        return v;
    }

    /**
     * POSTs to /validity/{icno} with the level, class and role. The progress dialog stays open
     * from here until the request ends; any reply but ok closes it with its message.
     */
    private void PersonValidity(final PersonValidCheckOption option, final PersonValidCheckCallback callback) {
        tListener.openProgress(true);
        tListener.setProgressMessage(option.trainer ? "Checking trainer validity" : "Checking student validity");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String failure = null;
                try {
                    String taskurl = tListener.getServerUrl() + "/validity/" + option.icno;
                    URL url = new URL(taskurl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    connection.setUseCaches (false);
                    JSONObject obj = new JSONObject();
                    try {
                        // Peringkat 1 sends KPP02 and 2 sends KPP03; any other value, for example
                        // 4, sends QTI.
                        obj.put("TYPE", (train.peringkat == 1 ? "KPP02" : (train.peringkat == 2 ? "KPP03" : "QTI")));
                        obj.put("KELAS", train.kelas);
                        obj.put("istrainer", option.trainer);
                    }catch(JSONException e) {

                    }

                    // getOutputStream opens the connection itself, so the body is sent on a live
                    // connection and the connect() call after it has no further effect.
                    OutputStream wr = connection.getOutputStream();

                    wr.write(obj.toString().getBytes("UTF-8"));
                    connection.connect();
                    wr.close();

                    // getInputStream throws for an HTTP error status. The outer catch turns that
                    // into showFailure with the exception text instead of parsing a body.
                    InputStream in = connection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                    BufferedReader br = new BufferedReader(isw);

                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.d("DIIMS", sb.toString());
                    try {
                        final JSONObject json = new JSONObject(sb.toString());
                        // The callback runs only when the reply has an "ok" key. An "error" key
                        // shows the message and closes the progress, and so does a reply with
                        // neither key, unparseable JSON or an I/O failure, with no callback.
                        if(json.has("ok") ) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(option.trainer? "Trainer is valid" : "Student is valid");
                                    tListener.openProgress(false);
                                    callback.personValid();
                                }
                            });

                        } else if(json.has("error")) {
                            final String error = json.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(error);
                                    tListener.openProgress(false);
                                }
                            });
                        } else {
                            failure = sb.toString();
                        }
                    } catch (final JSONException e) {
                        failure = e.toString();
                    }

                } catch (Exception e) {
                    failure = e.toString();
                }
                // Only a reply with neither key, an unparseable body or an exception gets here
                // with failure set. showFailure then closes the progress opened at the top.
                if (failure != null) {
                    showFailure(failure);
                }
            }
        });
    }

    /** Closes the progress and shows why a request failed, while the fragment is attached. */
    private void showFailure(final String message) {
        // Skipped when the fragment is detached and getActivity() returns null, in which case
        // neither the message nor the progress change is shown.
        if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tListener.openProgress(false);
                tListener.showMessage(message);
            }
        });
    }


    /**
     * GETs /vehicle/{car} and hands the plate and class to the callback on the UI thread. An error
     * reply, or a request that fails, is shown with an "Error:" prefix.
     */
    private void checkCarValidity(final String car, final VehicleCheckCallback callback) {
        tListener.openProgress(true);
        tListener.setProgressMessage("Checking vehicle validity");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Filled on the background thread before the UI runnable is posted, so the
                // callback sees both plate and class.
                final Vehicle vehicle = new Vehicle();
                String failure = null;
                try {
                    String taskurl = tListener.getServerUrl() + "/vehicle/" + car;
                    URL url = new URL(taskurl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setUseCaches(false);
                    connection.connect();

                    InputStream in = connection.getInputStream();
                    InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                    BufferedReader br = new BufferedReader(isw);

                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    Log.d("DIIMS", sb.toString());
                    // A body that isn't JSON leaves json null, and the raw body is later shown as
                    // the failure text.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(sb.toString());
                    } catch (JSONException e) {
                        json = null;
                    }

                    if (json != null) {
                        // Success requires NOPLAT. KELAS is also read with getString, so a reply
                        // without it throws into the outer catch, which closes the progress with
                        // the error, and the callback is never called.
                        if (json.has("NOPLAT")) {
                            vehicle.platno = json.getString("NOPLAT");
                            vehicle.kelas = json.getString("KELAS");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.openProgress(false);
                                    tListener.showMessage("Vehicle is valid");
                                    callback.vehicleReturned(vehicle);
                                }
                            });

                        } else if (json.has("error")) {
                            // A server error is shown here with the Error: prefix and doesn't
                            // reach the failure path, so the callback is not called.
                            final String error = json.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.openProgress(false);
                                    tListener.showMessage("Error:" + error);
                                }
                            });
                        } else {
                            failure = sb.toString();
                        }
                    } else {
                        failure = sb.toString();
                    }
                } catch (Exception e) {
                    failure = e.toString();
                }
                // Failures get the same Error: prefix as server errors; for example, an
                // unparseable body abc is shown as Error:abc.
                if (failure != null) {
                    showFailure("Error:" + failure);
                }
            }
        });
    }

    /**
     * Works out whether the session has a GPS track. A running session looks for its TrainingTrack
     * row in the local database. An ended one downloads its points from /training/{id}/gpstrack
     * into completeGPS. Without an id, gpstracked is left unchanged. Both paths post updateUI to
     * the UI thread when done.
     */
    private void fetchGPSTrack() {
        if(train.id != null && train.end == null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    // A TrainingTrack row is inserted by a tracked start, so finding one for this
                    // id is enough to mark the session tracked.
                    final TrainingTrack traintrack = tListener.fetchDatabase().allDao().getSpecificTraining(train.id);
                    if (traintrack != null) {
                        gpstracked = true;
                    } else {
                        gpstracked = false;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUI();
                        }
                    });
                }
            });
        } else if(train.id != null && train.end != null) {
            //request from server complete GPS Track
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String taskurl = tListener.getServerUrl() + "/training/" + train.id + "/gpstrack";
                        URL url = new URL(taskurl);

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setUseCaches(false);

                        connection.connect();

                        InputStream in = connection.getInputStream();
                        InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                        BufferedReader br = new BufferedReader(isw);

                        StringBuilder sb = new StringBuilder();
                        String line;

                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        JSONObject json = null;
                        try {
                            json = new JSONObject(sb.toString());
                        } catch (JSONException e) {
                            json = null;
                        }

                        if (json.has("error")) {
                            gpstracked = false;
                        } else if(json.has("gps")) {
                            JSONArray jsonArray = json.getJSONArray("gps");
                            gpstracked = true;
                            completeGPS = new ArrayList<GPSTrack>();
                            for(int i = 0; i <= jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // Entries missing lat, lng or timestamp are skipped. The
                                // coordinates are read as doubles and the timestamp kept as text.
                                if(object != null && object.has("lat") && object.has("lng") && object.has("timestamp")) {
                                    GPSTrack gpt = new GPSTrack();
                                    gpt.lat = object.getDouble("lat");
                                    gpt.lng = object.getDouble("lng");
                                    gpt.timestamp = object.getString("timestamp");
                                    completeGPS.add(gpt);
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Posted whether or not the download worked, so the track views reflect
                    // whatever gpstracked ended up as.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Looks up a plate typed in the search box or picked from the list. GetValidVehicle closes the
     * progress, shows the outcome and sets train.platno only when the reply has NOPLAT. The text
     * is appended to the URL as given.
     */
    private void searchVehicle(String s) {

        GetValidVehicle gv = new GetValidVehicle();
        String url = tListener.getServerUrl() + "/vehicle/" + s;
        gv.execute(url);
    }

    /**
     * Called after each successful fingerprint step. When everything it needs is present, it ends
     * a started session or starts a new one, with or without a location fix first.
     */
    private void checkValidity()
    {
        // A started session needs only both verifications valid. A new one also needs plate, class
        // and peringkat above 0. For example, after the trainer's scan alone the student is not
        // yet valid, so nothing happens until the second scan passes.
        boolean validity = (train.id != null ? (lecturer_verify.valid && student_verify.valid) : (lecturer_verify.valid && student_verify.valid && train.platno != null && train.kelas != null && train.peringkat > 0));
        if(validity) {
            // Without a location lookup, lat and lng stay 0 in the tasks but aren't sent, because
            // StartTraining and EndTraining check skipGPS as well.
            if(skipGPS) {
                tListener.openProgress(true);
                if(train.id != null) {
                    tListener.setProgressMessage("Ending Training");
                    EndTraining et = new EndTraining();
                    et.execute(tListener.getServerUrl() + "/training/" + train.id);
                } else {
                    tListener.setProgressMessage("Starting Training");
                    StartTraining st = new StartTraining();
                    st.execute(tListener.getServerUrl() + "/training");
                }
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(true);
                        tListener.setProgressMessage("Getting current location");
                        tListener.getCurrentGPS(new GPSCallback() {
                            @Override
                            public void getGPS(final double lat, final double lng) {
                                // Ending reads the local track first. If a TrainingTrack row
                                // exists, the recorded points go along as gpslist; otherwise the
                                // end carries only the current location.
                                if(train.id != null) {
                                    AsyncTask.execute(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              // The row lookup and the point read are done under
                                                              // the DAO lock so a concurrent insert or update in
                                                              // the start and end steps can't interleave with
                                                              // them.
                                                              synchronized (tListener.fetchDatabase().allDao()) {
                                                                  final TrainingTrack trainingtrackexist = tListener.fetchDatabase().allDao().getSpecificTraining(train.id);
                                                                  if(trainingtrackexist != null) { //if theres gps tracking
                                                                      final List<GPSTrack> gpsList = tListener.fetchDatabase().allDao().getSpecificTrainingGPS(train.id);
                                                                      getActivity().runOnUiThread(new Runnable() {
                                                                          @Override
                                                                          public void run() {
                                                                              tListener.setProgressMessage("Ending Training");
                                                                              EndTraining et = new EndTraining();
                                                                              et.gpslist = gpsList;
                                                                              et.lat = lat;
                                                                              et.lng = lng;
                                                                              et.execute(tListener.getServerUrl() + "/training/" + train.id);
                                                                          }
                                                                      });

                                                                  } else {
                                                                      getActivity().runOnUiThread(new Runnable() {
                                                                          @Override
                                                                          public void run() {
                                                                              tListener.setProgressMessage("Ending Training");
                                                                              EndTraining et = new EndTraining();
                                                                              et.lat = lat;
                                                                              et.lng = lng;
                                                                              et.execute(tListener.getServerUrl() + "/training/" + train.id);
                                                                          }
                                                                      });
                                                                  }
                                                              }
                                                          }
                                                      }
                                    );


                                } else {
                                    // Starting needs no local data, so the task is run straight
                                    // from the location callback.
                                    tListener.setProgressMessage("Starting Training");
                                    StartTraining st = new StartTraining();
                                    st.lat = lat;
                                    st.lng = lng;
                                    st.execute(tListener.getServerUrl() + "/training");
                                }
                            }
                        });
                    }
                });
            }
        }
    }


    private void init_stage_list() {
        stagelist = new ArrayList<>();
        stagelist.add(new IdSelection(0, "Pilih Kelas"));
        stagelist.add(new IdSelection(2, "KPP1"));
        stagelist.add(new IdSelection(1, "Latihan"));
        stagelist.add(new IdSelection(4, "QTI"));
    }

    private void mockClick() {

    }

    /**
     * Called after nearly every state change. Until onCreateView sets isready it returns at once,
     * because the view fields are still null. device_option is read on every call, so the vehicle
     * picker follows the current preference.
     */
    private void updateUI() {
        if(isready) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final boolean device_option = sp.getBoolean("device_option", false);
            // The track can be viewed once the training has one, locally or on the server.
            trackcontainer.setVisibility(gpstracked ? View.VISIBLE : View.GONE);
            viewgpstrack.setVisibility(gpstracked ? View.VISIBLE : View.GONE);
            // The name fields show the verified numbers, not train.trainer or train.student, and
            // fall back to placeholder texts. setTraining copies the stored numbers into the
            // verifications so an opened session shows them.
            lecturer_name.setText(lecturer_verify.icno != null ? lecturer_verify.icno : "Tiada Pelatih");
            student_name.setText(student_verify.icno != null ? student_verify.icno : "Tiada Pelajar");
            train_date.setText(train.date);
            // The pass/fail row appears only for a started peringkat 4 session, matching the
            // precondition in the fingerprint flows.
            result.setVisibility(train.peringkat == 4 && train.start != null ? View.VISIBLE : View.GONE);
            platno.setVisibility(train.platno == null ? View.GONE : View.VISIBLE);
            platno.setText(train.platno);
            train_start.setText(train.start);
            train_end.setText(train.end);
            // The vehicle picker is hidden once the session has an id, or when device_option fixes
            // the vehicle.
            select_vehicle.setVisibility(train.id != null || device_option ? View.GONE : View.VISIBLE);
            // Each indicator is green only while its verification is valid. StartTraining and a
            // successful EndTraining clear both flags, turning them red again.
            lecturer_validity.setBackgroundResource(lecturer_verify.valid ? R.color.colorGreen : R.color.colorRed);
            student_validity.setBackgroundResource(student_verify.valid ? R.color.colorGreen : R.color.colorRed);
            // Peringkat 2 shows KPP03 and 4 shows QTI; any other value, 0 included, shows KPP02.
            stage.setText((train.peringkat == 2 ? "KPP03" : (train.peringkat == 4 ? "QTI" : "KPP02")));

            // Each class button is green and activated only when its class is the chosen one, and
            // blue otherwise.
            btnClassD.setBackgroundResource(train.kelas == null || !train.kelas.equals("D") ? R.color.colorBlue : R.color.colorGreen);
            btnClassD.setActivated(train.kelas != null && train.kelas.equals("D"));
            btnClassDA.setBackgroundResource(train.kelas == null || !train.kelas.equals("DA") ? R.color.colorBlue : R.color.colorGreen);
            btnClassDA.setActivated(train.kelas != null && train.kelas.equals("DA"));
            btnClassB2.setBackgroundResource(train.kelas == null || !train.kelas.equals("B2") ? R.color.colorBlue : R.color.colorGreen);
            btnClassB2.setActivated(train.kelas != null && train.kelas.equals("B2"));
            btnClassB.setBackgroundResource(train.kelas == null || !train.kelas.equals("B") ? R.color.colorBlue : R.color.colorGreen);
            btnClassB.setActivated(train.kelas != null && train.kelas.equals("B"));
            btnClassE.setBackgroundResource(train.kelas == null || !train.kelas.equals("E") ? R.color.colorBlue : R.color.colorGreen);
            btnClassE.setActivated(train.kelas != null && train.kelas.equals("E"));

            // The result buttons show which of L or K is stored: pass turns green and fail turns
            // colorReds, and neither is highlighted while train.pass is null.
            result_pass.setBackgroundResource(train.pass == null || !train.pass.equals("L") ? R.color.colorBlue : R.color.colorGreen);
            result_fail.setBackgroundResource(train.pass == null || !train.pass.equals("K") ? R.color.colorBlue : R.color.colorReds);


            // Applies only to a session with an id and a class. The status button opens that
            // student's status for the class, and is rebound on each call so it reads the current
            // train fields. Only the chosen class button stays visible, and an ended session with
            // a result shows only its result button.
            statuscontainer.setVisibility(train.id != null && train.kelas != null  ? View.VISIBLE : View.GONE);
            if(train.id != null && train.kelas != null) {
                viewstatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tListener.openClassStatus(train.student, train.kelas);
                    }
                });
                if(train.pass != null && train.end != null) {
                    result_pass.setVisibility(train.pass.equals("L") ? View.VISIBLE : View.GONE);
                    result_fail.setVisibility(train.pass.equals("K") ? View.VISIBLE : View.GONE);
                }
                btnClassD.setVisibility(train.kelas.equals("D") ? View.VISIBLE : View.GONE);
                btnClassDA.setVisibility(train.kelas.equals("DA") ? View.VISIBLE : View.GONE);
                btnClassB2.setVisibility(train.kelas.equals("B2") ? View.VISIBLE : View.GONE);
                btnClassB.setVisibility(train.kelas.equals("B") ? View.VISIBLE : View.GONE);
                btnClassE.setVisibility(train.kelas.equals("E") ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Asks the server whether the student has a booking or a schedule. A reply containing RECID or
     * pass counts as valid. The progress is closed and vb receives the flag on the UI thread, so
     * an I/O failure or a non-JSON reply reads as false.
     */
    class GetValidBooking extends AsyncTask<String, String, String> {
        public ValidBookingCallback vb;
        @Override
        protected String doInBackground(String... params) {

            boolean validbooking = false;
            try {
                URL url = new URL(params[0]);
                Log.d("Path", params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches (false);

                connection.connect();

                InputStream in = connection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                BufferedReader br = new BufferedReader(isw);

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                Log.d("DIIMS", sb.toString());

                JSONObject json = null;
                try {
                    json = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    json = null;
                }

                if(json != null) {
                    try {
                        // An error reply shows its message and counts as no booking. A reply with
                        // none of the three keys also counts as none, without a message.
                        if (json.has("error")) {
                            final String terror = json.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("error", "");
                                    tListener.showMessage(terror);
                                }
                            });
                        } else if(json.has("RECID")) {
                            validbooking = true;
                        } else if(json.has("pass")) {
                            validbooking = true;
                        }
                    } catch (JSONException e) {
                    }
                }
            } catch (MalformedURLException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            }

            // Copied into a final local so the UI runnable can read it.
            final boolean isvalid = validbooking;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);
                    if(vb != null) {
                        vb.validBooking(isvalid);
                    }
                }
            });

            return null;
        }
    }

    /**
     * Looks up a plate for the search box and the vehicle list. Any parsed reply without an error
     * key is treated as a vehicle, and its NOPLAT becomes train.platno. If NOPLAT is absent,
     * getString throws and the lookup ends as not found.
     */
    class GetValidVehicle extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            boolean vehiclevalid = false;
            String vehicle = null;

            try {
                URL url = new URL(params[0]);
                Log.d("Path", params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches (false);

                connection.connect();

                InputStream in = connection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                BufferedReader br = new BufferedReader(isw);

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                Log.d("DIIMS", sb.toString());

                JSONObject json = null;
                try {
                    json = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    json = null;
                }

                if(json != null) {
                    try {
                        if (json.has("error")) {
                            final String terror = json.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("error", "");
                                    tListener.showMessage(terror);
                                }
                            });
                        } else {
                            vehicle = json.getString("NOPLAT");
                            vehiclevalid = true;
                        }
                    } catch (JSONException e) {
                    }
                }
            } catch (MalformedURLException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            }

            final boolean isvalid = vehiclevalid;
            final String davehicle = vehicle;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);

                    // On failure only the not-found message is shown and train.platno keeps its
                    // earlier value. updateUI runs either way.
                    if(isvalid && davehicle != null) {
                        tListener.showMessage(davehicle + " is valid");
                        train.platno = davehicle;
                    } else {
                        tListener.showMessage("Kenderaan tidak dijumpai");
                    }
                    updateUI();
                }
            });


            return null;
        }
    }

    /**
     * POSTs a new session with student, trainer, plate, class and peringkat as kategori, plus the
     * location unless skipGPS. A reply with recid or RECID fills the session from the server; once
     * train has an id, later fingerprint taps take the end path.
     */
    class StartTraining extends AsyncTask<String, String, String> {
        /**
         * Set by checkValidity from the location callback. They are left at 0 and not sent when
         * skipGPS is on.
         */
        double lat;
        double lng;

        @Override
        protected String doInBackground(String... params) {
            boolean isvalid = false;
            try {
                URL url = new URL(params[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches (false);

                JSONObject obj = new JSONObject();
                try {
                    obj.put("pelajar", train.student);
                    obj.put("pelatih", train.trainer);
                    obj.put("kenderaan", train.platno);
                    obj.put("kelas", train.kelas);
                    obj.put("kategori", train.peringkat);
                    if(!skipGPS) {
                        obj.put("lat", lat);
                        obj.put("lng", lng);
                    }
                }catch(JSONException e) {

                }

                OutputStream wr = connection.getOutputStream();

                wr.write(obj.toString().getBytes("UTF-8"));

                connection.connect();
                wr.close();

                InputStream in = connection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                BufferedReader br = new BufferedReader(isw);

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                Log.d("DIIMS", sb.toString());

                JSONObject json = null;
                try {
                    json = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    json = null;
                }

                if(json != null) {
                    if (json.has("error")) {
                        try {
                            final String iserror = json.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(iserror);
                                }
                            });
                        } catch (Exception e) {
                        }
                    } else if(json.has("recid") || json.has("RECID") ) {
                        try {
                            // Either case of the id key is accepted. The other keys are read in
                            // this order; a missing one stops the reads there and leaves isvalid
                            // false, with the fields read before it already stored. TAMAT alone is
                            // optional.
                            train.id = json.getString(json.has("recid") ? "recid" : "RECID");
                            train.date = json.getString("TARIKH");
                            train.start = json.getString("MULA");
                            train.end = (json.has("TAMAT") ? json.getString("TAMAT") : null);
                            train.student = json.getString("NOKP");
                            train.trainer = json.getString("NOJL");
                            train.studentname = json.getString("NAMA");
                            train.trainername = json.getString("JURULATIH");
                            isvalid = true;

                        } catch(Exception e) {
                            Log.d("DIIMS-Error", e.toString());
                        }
                    }
                }

            } catch (MalformedURLException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            } finally {
                // Posted from finally, so the UI step runs after an I/O failure as well. Only a
                // successful start saves the TrainingTrack row and starts the GPS service.
                final boolean finalvalid = isvalid;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tListener.openProgress(false);
                        if(finalvalid) {
                            // With tracking on, the row holding the session id and the host's
                            // permit is inserted on a background thread. The GPS service is
                            // started only after the insert, back on the UI thread.
                            if(enabletracking) {
                                //SAVE TO DATABASE
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (tListener.fetchDatabase().allDao()) {
                                            TrainingTrack track = new TrainingTrack();
                                            track.training_id = train.id;
                                            track.permit = tListener.getPermit();
                                            tListener.fetchDatabase().allDao().insertTraining(track);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tListener.startGPSService();
                                                    gpstracked = true;
                                                    updateUI();
                                                }
                                            });
                                        }


                                    }
                                });
                            }
                        }
                        // Both verifications are cleared whatever the outcome, so the next start
                        // or end needs two fresh scans. For example, a failed start still turns
                        // both indicators red.
                        student_verify.valid = false;
                        lecturer_verify.valid = false;
                        updateUI();
                    }
                });
            }

            return null;
        }


    }


    /**
     * PUTs the end of a session with student, trainer, the KEP result for peringkat 4, the
     * location unless skipGPS, and any locally recorded points. A RECID reply marks success and
     * stores TAMAT as train.end.
     */
    class EndTraining extends AsyncTask<String, String, String> {
        /**
         * Stays null when no local track row exists or when skipGPS bypasses the lookup; null or
         * empty sends no gps field.
         */
        List<GPSTrack> gpslist = null;

        double lng;
        double lat;
        @Override
        protected String doInBackground(String... params) {
            boolean isvalid = false;
            try {
                URL url = new URL(params[0]);

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches (false);

                JSONObject obj = new JSONObject();
                try {
                    obj.put("pelajar", train.student);
                    obj.put("pelatih", train.trainer);
                    if(train.peringkat == 4) {
                        obj.put("KEP", train.pass);
                    }
                    if(!skipGPS) {
                        obj.put("lat", lat);
                        obj.put("lng", lng);
                    }
                    // The locally recorded points go as the tracking upload sends them: a JSON
                    // string of [lat, lng, timestamp] arrays.
                    if(gpslist != null && gpslist.size() > 0) {
                        JSONArray points = new JSONArray();
                        for(GPSTrack point : gpslist) {
                            // For example, one point at 1.5, 2.5 with timestamp t becomes the
                            // string [[1.5,2.5,"t"]] in the gps field.
                            points.put(new JSONArray().put(point.lat).put(point.lng).put(point.timestamp));
                        }
                        obj.put("gps", points.toString());
                    }
                }catch(JSONException e) {

                }

                OutputStream wr = connection.getOutputStream();

                wr.write(obj.toString().getBytes("UTF-8"));

                connection.connect();
                wr.close();

                InputStream in = connection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                BufferedReader br = new BufferedReader(isw);

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                Log.d("DIIMS", sb.toString());

                JSONObject json = null;
                try {
                    json = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    json = null;
                }

                if(json != null) {
                    if (json.has("error")) {
                        try {
                            final String iserror = json.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(iserror);
                                }
                            });
                        } catch (Exception e) {
                        }
                    } else if(json.has("RECID")) {
                        // A RECID reply without TAMAT leaves train.end unchanged, but the end
                        // still counts as successful.
                        try {
                            train.end = json.getString("TAMAT");
                        } catch(Exception e) {

                        }
                        isvalid = true;
                    }
                }

            } catch (MalformedURLException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            }

            final boolean finalvalid = isvalid;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);
                    // After a successful end, both verifications are cleared. If a local
                    // TrainingTrack row exists for the session, its tracking flag is set, it is
                    // saved back, and startGPSService is called on the UI thread.
                    if(finalvalid) {
                        student_verify.valid = false;
                        lecturer_verify.valid = false;

                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (tListener.fetchDatabase().allDao()) {
                                    TrainingTrack track = tListener.fetchDatabase().allDao().getSpecificTraining(train.id);
                                    if (track != null) {
                                        track.tracking = true;
                                        tListener.fetchDatabase().allDao().updateTrainingTrack(track);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tListener.startGPSService();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                    // Runs after failures too, so the screen shows the current train. On success
                    // train.end is now set, so later fingerprint taps stop with the finished
                    // message and fetchGPSTrack would take its server path.
                    updateUI();
                }
            });

            return null;
        }
    }

}
