/*
 * Runs a motorcycle training check-in screen. A trainer fingerprint opens or closes a session on
 * the server, and a student fingerprint logs a student into or out of that session. Button
 * handlers record kelas, peringkat and platno in newtraining and switch between new and existing
 * mode through isnew, then call updateUI, which redraws the screen from mt, newtraining and isnew.
 * Each fingerprint result starts a chain of Runnables: an optional GPS check, then for new
 * students at peringkat 1 a booking check, then a fresh fetch of the session's student list,
 * before StudentLog or TrainerLog posts to the server. The AsyncTask inner classes do their HTTP
 * and JSON work off the UI thread and return through runOnUiThread to change shared fields and
 * redraw.
 */
package com.peltatro.training;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose shared state (mt, newtraining, list, isnew, skipGPS) is read and written by both
 * the click handlers and the background tasks; every write from a background task is made inside a
 * runOnUiThread block, except the reset of list and the fill of mt.
 */
public class MotorCycleFragment extends Fragment {

    /**
     * Student records of the current trainer session. PopulateStudentTrainingList replaces this
     * list at the start of each fetch and fills it. The list callbacks then scan it to find the
     * scanned student's open or finished record and to count open records.
     */
    ArrayList<Training> list = new ArrayList<>();
    /**
     * Selections for the next new-student check-in (kelas, peringkat, platno). It is replaced with
     * a fresh Training when the mode buttons are pressed and after a successful new-student login,
     * so old selections do not carry over.
     */
    Training newtraining = new Training();
    /**
     * Host activity, used for navigation, messages, the progress display, the server URL and GPS.
     * It is assigned only in onAttach, and only when the context implements TrainingAPI.
     */
    TrainingAPI tListener;
    /**
     * True in new-student mode (check in with class, stage and vehicle); false in existing mode
     * (check out an open record). It sets which layouts are visible and which branch of the
     * student fingerprint handler runs.
     */
    boolean isnew = true;
    /**
     * When true, every GPS step goes straight to its next step, and StudentLog leaves coordinates
     * out of its payload.
     */
    boolean skipGPS = false;

    Button B,B2;
    TextView trainer_name,trainer_nokp;
    TextView viewdetails;
    TextView platno;
    TextView start,end;
    TextView tarikh;
    TextView active;
    ImageButton trainer_fingerprint,student_fingerprint;
    Button new_training,existing;
    LinearLayout vehicle_layout;
    LinearLayout class_layout;
    LinearLayout stage_layout;
    Button select_vehicle;
    Button kpp02,kpp03,qti;

    @Override
    public void onAttach(Context context) {
        // A context that does not implement TrainingAPI leaves tListener unset.
        if(context instanceof TrainingAPI)
            tListener = (TrainingAPI)context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Container for the session details; updateUI shows it only while mt.id is set.
     */
    LinearLayout detail_layout;

    /**
     * Inflates the layout, binds every view, wires all click handlers and ends with updateUI, so
     * the first frame already reflects mt, newtraining and isnew.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_motor_cycle, container, false);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        B = (Button)v.findViewById(R.id.B);
        B2 = (Button)v.findViewById(R.id.B2);

        active = (TextView)v.findViewById(R.id.active);
        // The preference is read only here, so a change to it applies the next time the view is
        // created.
        skipGPS = sp.getBoolean("lecture_option", false);

        viewdetails = (TextView)v.findViewById(R.id.viewdetail);
        detail_layout = (LinearLayout)v.findViewById(R.id.detaillayout);
        active = (TextView)v.findViewById(R.id.active);
        // Kept as a local so the anonymous listeners can pass this fragment to the host.
        MotorCycleFragment fragment = this;
        viewdetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The student list can only be opened once a trainer session exists; mt.id is set
                // only by a successful TrainerLog response.
                if(mt.id != null)
                    tListener.openMotorCycleStudentTrainingList(mt,fragment);
            }
        });

        kpp02 = (Button)v.findViewById(R.id.kpp02);
        kpp03 = (Button)v.findViewById(R.id.kpp03);
        qti = (Button)v.findViewById(R.id.qti);
        kpp02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stage buttons store 1, 2 and 4 respectively. Any value below 1 counts as
                // unchosen in the student check, and only the value 1 triggers the booking lookup.
                newtraining.peringkat = 1;
                updateUI();
            }
        });


        kpp03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newtraining.peringkat = 2;
                updateUI();
            }
        });

        qti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newtraining.peringkat = 4;
                updateUI();
            }
        });

        start = (TextView)v.findViewById(R.id.start);
        end = (TextView)v.findViewById(R.id.end);
        trainer_nokp = (TextView)v.findViewById(R.id.trainer_nokp);
        trainer_name = (TextView)v.findViewById(R.id.trainer_name);

        B.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The class string is later passed to the vehicle list, added to the booking URL
                // and sent in the StudentLog payload.
                newtraining.kelas = "B";
                updateUI();
            }
        });


        B2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newtraining.kelas = "B2";
                updateUI();
            }
        });


        platno = (TextView)v.findViewById(R.id.platno);

        vehicle_layout = (LinearLayout)v.findViewById(R.id.vehicle_layout);
        class_layout = (LinearLayout)v.findViewById(R.id.class_layout);
        stage_layout = (LinearLayout)v.findViewById(R.id.stage_layout);
        existing = (Button) v.findViewById(R.id.existing);
        new_training = (Button) v.findViewById(R.id.new_training);

        existing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching mode throws away the current selections, so a class or plate chosen
                // earlier cannot leak into the other mode.
                isnew = false;
                newtraining = new Training();
                updateUI();
            }
        });

        new_training.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isnew = true;
                newtraining = new Training();
                updateUI();
            }
        });

        select_vehicle = (Button) v.findViewById(R.id.select_vehicle);
        select_vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The vehicle list is filtered by class, so a class must be chosen first;
                // otherwise only a message is shown.
                if (newtraining.kelas != null) {
                    tListener.openMotorCycleList(newtraining.kelas, new VehicleCallback() {
                        @Override
                        public void vehicleSelected(final Vehicle v) {

                            // Checks the picked vehicle with the server off the UI thread (it runs
                            // on AsyncTask's executor). The plate is accepted only if the server
                            // answers without an error key and with a NOPLAT key.
                            Runnable validVehicle = new Runnable(){
                                @Override
                                public void run() {

                                    boolean vehiclevalid = false;
                                    JSONObject object = null;
                                    try {

                                        // Requests getServerUrl() + "/vehicle/" + the plate; the
                                        // plate goes into the path as it stands.
                                        URL url = new URL(tListener.getServerUrl() + "/vehicle/" + v.platno);
                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                        connection.setRequestMethod("GET");
                                        connection.setRequestProperty("Content-Type", "application/json");
                                        connection.setUseCaches (false);
                                        connection.connect();

                                        InputStream stream = connection.getInputStream();
                                        InputStreamReader body = new InputStreamReader(stream, "UTF-8");
                                        BufferedReader read = new BufferedReader(body);
                                        StringBuilder builder = new StringBuilder();
                                        String line;
                                        while((line = read.readLine()) != null) {
                                            builder.append(line);
                                        }

                                        Log.d("DIIMS", builder.toString());
                                        try {
                                            // A body that is not a JSON object leaves object null,
                                            // which keeps vehiclevalid false.
                                            object = new JSONObject(builder.toString());
                                        } catch (JSONException e) {
                                        }

                                        if (object != null) {

                                            try {
                                                // A server error is shown on the UI thread, and the
                                                // vehicle stays invalid.
                                                if (object.has("error")) {
                                                    final String error = object.getString("error");
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.d("error", "");
                                                            tListener.showMessage(error);

                                                        }
                                                    });
                                                } else {
                                                    // getString throws JSONException when NOPLAT is
                                                    // absent, which skips the next line; so reaching
                                                    // vehiclevalid = true proves the key exists.
                                                    object.getString("NOPLAT");
                                                    vehiclevalid = true;
                                                }
                                            } catch (JSONException e) {
                                            }

                                        }
                                    }
                                    catch (MalformedURLException mue)
                                    {
                                        Log.d("DIIMS",String.valueOf(mue.getMessage()));
                                    }
                                    catch (IOException e) {
                                        Log.d("DIIMS",String.valueOf(e.getMessage()));
                                    }

                                    // Copied into a final local so the UI-thread Runnable can
                                    // capture it.
                                    final boolean isVehicleValid = vehiclevalid;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Only a valid plate is stored. The vehicle list is
                                            // then popped and the screen redrawn. The progress
                                            // display is closed in every case, including after a
                                            // network failure.
                                            if (isVehicleValid) {
                                                newtraining.platno = v.platno;
                                                tListener.popFragment();
                                                updateUI();
                                            }
                                            tListener.openProgress(false);
                                        }
                                    });


                                }
                            };

                            // A vehicle with no plate does nothing: no progress display and no
                            // request.
                            if (v.platno != null)
                            {
                                tListener.openProgress(true);
                                tListener.setProgressMessage("Checking vehicle validity");
                                AsyncTask.execute(validVehicle);
                            }

                        }
                    });
                } else {
                    tListener.showMessage("Sila pilih jenis kelas terlebih dahulu");
                }
            }
        });

        tarikh = (TextView)v.findViewById(R.id.tarikh);

        trainer_fingerprint = (ImageButton)v.findViewById(R.id.trainer_fingerprint);
        student_fingerprint = (ImageButton)v.findViewById(R.id.student_fingerprint);
        student_fingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both student flows need an open trainer session, because the URLs they build
                // contain mt.id.
                if (mt.id == null) {
                    tListener.showMessage("Sila tunggu jurulatih login terlebih dahulu");
                } else {
                    if (isnew) {
                        // Start and end both set means the trainer has already logged out
                        // (TrainerLog stores TAMAT into mt.end). Only student check-out stays
                        // possible then.
                        if (mt.start != null && mt.end != null) {
                            tListener.showMessage("Sesi latihan bagi jurulatih ini sudah tamat. Hanya log keluar dibenarkan");
                        } else {

                            // The checks run in order: class, then stage, then plate. The first
                            // one missing stops the flow with its own message.
                            if (newtraining.kelas == null) {
                                tListener.showMessage("Sila pilih kelas terlebih dahulu");

                            } else if (newtraining.peringkat < 1) {
                                tListener.showMessage("Sila pilih peringkat terlebih dahulu");
                            } else if (newtraining.platno == null) {
                                tListener.showMessage("Sila pilih nombor plat motor");
                            } else {
                                FingerPrintConfig fp = new FingerPrintConfig();
                                fp.showsearch = true;
                                tListener.openFingerPrintWithDefault(fp, new CallbackAPI() {
                                    @Override
                                    public void fingerPrintFinish(final ThumbprintVerification tp) {

                                        // One StudentLog is shared by the Runnables below. The GPS
                                        // step writes lat and lng into it, and checkIn fills in
                                        // the other fields and executes it. So the GPS step must
                                        // finish before checkIn runs.
                                        final StudentLog st = new StudentLog();
                                        // Defined first but run last: gpsCheck leads to
                                        // bookingCheck, which leads to checkIn.
                                        Runnable checkIn = new Runnable() {
                                            @Override
                                            public void run() {


                                                // An invalid thumbprint ends the flow here without
                                                // any message.
                                                if (tp.valid) {


                                                    // Runs on the UI thread after
                                                    // PopulateStudentTrainingList has refilled list, so
                                                    // it always judges against a fresh copy of the
                                                    // session.
                                                    CheckMotorTrainingListCallback listCallback = new CheckMotorTrainingListCallback() {
                                                        @Override
                                                        public void trainingList() {

                                                            // Check if student already in active session that day
                                                            Training current = null;
                                                            Training exist = null;
                                                            int count = 0;
                                                            // Sorts each record: one for this student with an
                                                            // end time becomes exist, one without becomes
                                                            // current (if there are several, the last wins).
                                                            // count adds up open records for any student.
                                                            // Example: three records, two of them open, and this
                                                            // student's only record finished gives current null,
                                                            // exist set and count 2, which leads to the
                                                            // confirmation dialog.
                                                            for (Training tt : list) {

                                                                Log.d("DIIMS", tt.end != null ? tt.end : "No end");
                                                                if (tt.student.equals(tp.icno)) {
                                                                    if (tt.end != null) {
                                                                        exist = tt;
                                                                    } else
                                                                        current = tt;
                                                                }

                                                                // count active sessions of this trainer
                                                                if (tt.end == null)
                                                                    count++;

                                                            }

                                                            final int tcount = count;
                                                            // Order of outcomes: a student already open is
                                                            // refused, then five or more open records refuse the
                                                            // trainer, then an earlier finished record asks for
                                                            // confirmation, otherwise the login goes straight
                                                            // ahead.
                                                            if (current != null && current.end == null)
                                                                tListener.showMessage("Pelajar sudah mempunyai sesi latihan aktif");

                                                            else if (count >= 5)
                                                                tListener.showMessage("There is already 5 active session. Please select another trainer");

                                                            else if (exist != null) {

                                                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (which == DialogInterface.BUTTON_POSITIVE) {

                                                                            // tcount is the count captured when the list was
                                                                            // loaded, not a new fetch.
                                                                            if (tcount >= 5)
                                                                                tListener.showMessage("There is already 5 active session. Please select another trainer");
                                                                            else {
                                                                                // The payload takes the trainer number from mt, the
                                                                                // student from the fingerprint, and class, plate and
                                                                                // stage from newtraining. It is posted to
                                                                                // /motor/{session id}/student.
                                                                                st.jurulatih = mt.nojl;
                                                                                st.pelajar = tp.icno;
                                                                                st.kelas = newtraining.kelas;
                                                                                st.platno = newtraining.platno;
                                                                                st.peringkat = newtraining.peringkat;
                                                                                st.execute(tListener.getServerUrl() + "/motor/" + mt.id + "/student");
                                                                            }
                                                                        }
                                                                    }
                                                                };

                                                                // Both buttons share the listener, which acts only
                                                                // on BUTTON_POSITIVE, so "No" just closes the
                                                                // dialog.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                                builder.setMessage("You have logged in previously today. Are you sure you want to continue")
                                                                        .setPositiveButton("Yes", dialogClickListener)
                                                                        .setNegativeButton("No", dialogClickListener).show();
                                                            } else {

                                                                // Same five-session limit as above before a direct
                                                                // login.
                                                                if (count >= 5)
                                                                    tListener.showMessage("There is already 5 active session. Please select another trainer");
                                                                else {

                                                                    st.jurulatih = mt.nojl;
                                                                    st.pelajar = tp.icno;
                                                                    st.kelas = newtraining.kelas;
                                                                    st.platno = newtraining.platno;
                                                                    st.peringkat = newtraining.peringkat;
                                                                    st.execute(tListener.getServerUrl() + "/motor/" + mt.id + "/student");
                                                                }

                                                            }

                                                        }
                                                    };

                                                    // The list is fetched again on every scan rather
                                                    // than reused, so counts include other students'
                                                    // check-ins since the last fetch.
                                                    PopulateStudentTrainingList pt = new PopulateStudentTrainingList();
                                                    pt.callback = listCallback;
                                                    pt.execute(tListener.getServerUrl() + "/motor/" + mt.id + "/list");


                                                }

                                            }
                                        };

                                        // First make sure that there is a valid booking
                                        Runnable bookingCheck = new Runnable() {
                                            @Override
                                            public void run() {

                                                // Only stage 1 needs a booking on the server; other
                                                // stages go straight to checkIn.
                                                if (newtraining.peringkat == 1) {
                                                    // Need to check active booking
                                                    tListener.openProgress(true);
                                                    tListener.setProgressMessage("Checking for valid booking");

                                                    GetValidBooking gv = new GetValidBooking();
                                                    ValidBookingCallback vb = new ValidBookingCallback() {
                                                        @Override
                                                        public void validBooking(boolean b) {
                                                            // If there is no valid booking, the flow stops here.
                                                            // Any message comes only from the server's error
                                                            // text inside GetValidBooking.
                                                            tListener.openProgress(false);
                                                            if (b)
                                                                getActivity().runOnUiThread(checkIn);

                                                        }
                                                    };

                                                    // Example: a student number N with class B at stage
                                                    // 1 gives /booking/N?kelas=B&peringkat=1 after the
                                                    // server URL.
                                                    String url = tListener.getServerUrl() + "/booking/" + tp.icno + "?kelas=" + newtraining.kelas + "&peringkat=" + newtraining.peringkat;
                                                    gv.vb = vb;
                                                    gv.execute(url);
                                                } else
                                                    getActivity().runOnUiThread(checkIn);


                                            }
                                        };

                                        // Get the gps location of user
                                        Runnable gpsCheck = new Runnable() {
                                            @Override
                                            public void run() {

                                                // With GPS skipped, st keeps lat and lng at 0, and
                                                // StudentLog leaves them out anyway.
                                                if (skipGPS)
                                                    getActivity().runOnUiThread(bookingCheck);
                                                else {
                                                    tListener.openProgress(true);
                                                    tListener.setProgressMessage("Checking for user current gps location");

                                                    tListener.getCurrentGPS(new GPSChecking() {
                                                        @Override
                                                        public void validGPS(GPSValidity gp) {
                                                            tListener.openProgress(false);

                                                            // Coordinates are stored even when the fix is
                                                            // invalid, but the chain continues only when
                                                            // gp.valid. An invalid fix here shows no message.
                                                            st.lat = gp.lat;
                                                            st.lng = gp.lng;
                                                            if (gp.valid)
                                                                getActivity().runOnUiThread(bookingCheck);

                                                        }
                                                    });
                                                }


                                            }
                                        };

                                        // Starts the chain on the UI thread.
                                        getActivity().runOnUiThread(gpsCheck);


                                    }

                                }, fragment);
                            }
                        }

                    } else {

                        // Existing mode checks only for an open record. It does not check class,
                        // stage, vehicle or booking, and it does not check whether the trainer
                        // session has ended.
                        FingerPrintConfig fp = new FingerPrintConfig();
                        fp.showsearch = true;
                        tListener.openFingerPrintWithDefault(fp, new CallbackAPI() {
                            @Override
                            public void fingerPrintFinish(final ThumbprintVerification tp) {

                                // Shared by checkGPS (coordinates) and checkIn (the other fields),
                                // as in the new-mode branch.
                                final StudentLog st = new StudentLog();
                                Runnable checkIn = new Runnable() {
                                    @Override
                                    public void run() {

                                        if (tp.valid) {

                                            CheckMotorTrainingListCallback listCallback = new CheckMotorTrainingListCallback() {
                                                @Override
                                                public void trainingList() {

                                                    Training current = null;
                                                    Training exist = null;
                                                    // Sorts records for this student into open (current)
                                                    // and finished (exist); the last match of each kind
                                                    // wins.
                                                    for (Training tt : list) {
                                                        if (tt.student.equals(tp.icno)) {
                                                            if (tt.end == null)
                                                                current = tt;
                                                            else
                                                                exist = tt;
                                                        }

                                                    }

                                                    // Check-out reuses the class, plate and stage stored
                                                    // on the open record instead of the screen
                                                    // selections. It sets isnew to false so the success
                                                    // message differs and newtraining is not reset.
                                                    if (current != null) {
                                                        st.jurulatih = mt.nojl;
                                                        st.isnew = false;
                                                        st.pelajar = tp.icno;
                                                        st.kelas = current.kelas;
                                                        st.platno = current.platno;
                                                        st.peringkat = current.peringkat;
                                                        // Same endpoint and payload fields as a login; the
                                                        // StudentLog isnew flag is not sent to the server.
                                                        st.execute(tListener.getServerUrl() + "/motor/" + mt.id + "/student");
                                                    } else if (exist != null)
                                                        tListener.showMessage("Sesi latihan sudah tamat");

                                                    else
                                                        tListener.showMessage("Sesi latihan tidak dijumpai");


                                                }
                                            };

                                            PopulateStudentTrainingList pt = new PopulateStudentTrainingList();
                                            pt.callback = listCallback;
                                            pt.execute(tListener.getServerUrl() + "/motor/" + mt.id + "/list");


                                        }

                                    }
                                };

                                // Get the gps location of user
                                Runnable checkGPS = new Runnable() {
                                    @Override
                                    public void run() {

                                        if (skipGPS)
                                            getActivity().runOnUiThread(checkIn);
                                        else {
                                            tListener.openProgress(true);
                                            tListener.setProgressMessage("Checking for user current gps location");

                                            tListener.getCurrentGPS(new GPSChecking() {
                                                @Override
                                                public void validGPS(GPSValidity gp) {

                                                    // Coordinates are written before the validity check,
                                                    // so they reach st even if the flow stops.
                                                    st.lat = gp.lat;
                                                    st.lng = gp.lng;
                                                    tListener.openProgress(false);
                                                    if (gp.valid)
                                                        getActivity().runOnUiThread(checkIn);

                                                }
                                            });
                                        }
                                    }
                                };

                                getActivity().runOnUiThread(checkGPS);


                            }

                        }, fragment);
                    }


                }
            }
        });

        trainer_fingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A session that has both started and ended cannot be reopened from this screen.
                if(mt.start != null && mt.end != null)
                    tListener.showMessage("Sesi latihan untuk jurulatih ini sudah tamat");
                else {

                    FingerPrintConfig cf = new FingerPrintConfig();
                    // With an open session, the fingerprint screen is preset to the trainer's
                    // number and hides search. Without one, search is shown so any trainer can be
                    // identified. Search is also shown if the session lacks a trainer number.
                    cf.icno = mt.id != null ? mt.nojl : null;
                    cf.istrainer = true;
                    cf.showsearch = (mt.id == null) || (mt.nojl == null);
                    tListener.openFingerPrintWithDefault(cf, new CallbackAPI() {
                        @Override
                        public void fingerPrintFinish(final ThumbprintVerification tp) {

                            if (tp.valid) {
                                Runnable checkIn = new Runnable() {
                                    @Override
                                    public void run() {

                                        // The trainer number comes from the fingerprint result.
                                        // With no session, the task POSTs to /motor to log in;
                                        // with one, it targets /motor/{id}, which TrainerLog sends
                                        // as PUT to log out.
                                        TrainerLog trainerLog = new TrainerLog();
                                        trainerLog.jurulatih = tp.icno;
                                        tListener.openProgress(true);
                                        tListener.setProgressMessage(mt.id != null ? "Logging trainer out" : "Logging trainer in");
                                        trainerLog.execute(tListener.getServerUrl() + "/motor" + (mt.id != null ? "/" + mt.id : ""));


                                    }
                                };


                                // Get the gps location of user
                                Runnable checkGPS = new Runnable() {
                                    @Override
                                    public void run() {

                                        if (skipGPS)
                                            getActivity().runOnUiThread(checkIn);
                                        else {
                                            tListener.openProgress(true);
                                            tListener.setProgressMessage("Checking for user current gps location");

                                            tListener.getCurrentGPS(new GPSChecking() {
                                                @Override
                                                public void validGPS(GPSValidity b) {
                                                    tListener.openProgress(false);

                                                    // Unlike the student flows, an invalid GPS fix here
                                                    // tells the user.
                                                    if (b.valid)
                                                        getActivity().runOnUiThread(checkIn);

                                                    else
                                                        tListener.showMessage("Not valid gps");
                                                }
                                            });
                                        }
                                    }
                                };

                                getActivity().runOnUiThread(checkGPS);


                            }
                        }
                    }, fragment);
                }


            }
        });


        // Initial draw, so the view shows current state before any click.
        updateUI();

        return v;
    }

    /**
     * Trainer session state. It is filled only from TrainerLog responses, and id stays null until
     * a trainer logs in. Every student flow and the detail view depend on it.
     */
    MotorcycleTraining mt = new MotorcycleTraining();

    /**
     * Redraws every view from mt, newtraining and isnew. It touches views, so callers run it on
     * the UI thread, and each state change in this class is followed by a call to it.
     */
    private void updateUI() {

        detail_layout.setVisibility(mt.id != null ? View.VISIBLE : View.GONE);
        // Shows the count of open student sessions reported at trainer login; zero or negative
        // shows "0".
        active.setText(mt.active > 0 ? ""+ mt.active : "0");

        tarikh.setText(mt.date != null ? mt.date : null);
        // Start and end times are passed through Utility.convertAMPM only when present; otherwise
        // the field is cleared.
        start.setText(mt.start != null ? Utility.convertAMPM(mt.start) : null);
        end.setText(mt.end != null ? Utility.convertAMPM(mt.end) : null);


        // The plate label is hidden until a plate has passed the server check.
        platno.setText(newtraining.platno != null ? newtraining.platno : null);
        trainer_name.setText(mt.name != null ? mt.name : null);
        trainer_nokp.setText(mt.nojl != null ? mt.nojl : null);
        platno.setVisibility(newtraining.platno != null ? View.VISIBLE : View.GONE);

        // The class, stage and vehicle pickers belong only to new-student mode.
        vehicle_layout.setVisibility(isnew ? View.VISIBLE : View.GONE);
        class_layout.setVisibility(isnew ? View.VISIBLE : View.GONE);
        stage_layout.setVisibility(isnew ? View.VISIBLE : View.GONE);

        // The chosen class button turns green and the other blue; with no class chosen, both are
        // blue.
        B2.setBackgroundResource(newtraining.kelas != null && newtraining.kelas == "B2" ? R.color.colorGreen : R.color.colorBlue);
        B.setBackgroundResource(newtraining.kelas != null && newtraining.kelas == "B" ? R.color.colorGreen : R.color.colorBlue);

        // Exactly one stage button is green when peringkat is 1, 2 or 4; otherwise all are blue.
        kpp02.setBackgroundResource(newtraining.peringkat > 0 && newtraining.peringkat == 1 ? R.color.colorGreen : R.color.colorBlue);
        kpp03.setBackgroundResource(newtraining.peringkat > 0 && newtraining.peringkat == 2 ? R.color.colorGreen : R.color.colorBlue);
        qti.setBackgroundResource(newtraining.peringkat > 0 && newtraining.peringkat == 4 ? R.color.colorGreen : R.color.colorBlue);
        new_training.setBackgroundResource(isnew ? R.color.colorGreen : R.color.colorBlue);
        existing.setBackgroundResource(isnew ? R.color.colorBlue : R.color.colorGreen);


    }





    /**
     * GETs the booking URL given as path[0] and reports the result to vb on the UI thread. The
     * booking counts as valid when the JSON object has RECID or pass and no error key.
     */
    class GetValidBooking extends AsyncTask<String,String,String> {

        /**
         * Must be set before execute; if it is null, the result is dropped after the progress
         * display closes.
         */
        public ValidBookingCallback vb;

        @Override
        protected String doInBackground(String... path) {



            boolean validbooking = false;

            JSONObject object = null;
            try {

                URL url = new URL(path[0]);
                Log.d("Path",path[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches (false);
                connection.connect();

                InputStream stream = connection.getInputStream();
                InputStreamReader body = new InputStreamReader(stream, "UTF-8");
                BufferedReader read = new BufferedReader(body);
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = read.readLine()) != null) {
                    builder.append(line);
                }

                Log.d("DIIMS", builder.toString());
                try {
                    // A body that is not a JSON object leaves object null, which means no valid
                    // booking.
                    object = new JSONObject(builder.toString());
                } catch (JSONException e) {
                }

                if (object != null) {

                    try {
                        // error takes precedence over RECID and pass; its text is shown and the
                        // booking stays invalid.
                        if (object.has("error")) {
                            final String error = object.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("error", "");
                                    tListener.showMessage(error);
                                }
                            });
                        } else if (object.has("RECID")) {

                            validbooking = true;
                        }
                        else if (object.has("pass"))
                        {
                            validbooking = true;
                        }
                    } catch (JSONException e) {
                    }

                }
            }
            catch (MalformedURLException mue)
            {
                Log.d("DIIMS",String.valueOf(mue.getMessage()));
            }
            catch (IOException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            }

            // The callback runs on every path, including network failures, which report false.
            final boolean isvalid = validbooking;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);
                    if (vb != null)
                        vb.validBooking(isvalid);
                }
            });

            // The return value is unused; all results go out through runOnUiThread.
            return null;
        }
    }





    /**
     * Loads the trainer session's student records into list, then calls callback and refreshes the
     * screen on the UI thread.
     */
    class PopulateStudentTrainingList extends AsyncTask<String,String,String> {

        /**
         * Must be set before execute; it is called unconditionally after the fetch, so a null
         * callback would throw on the UI thread.
         */
        CheckMotorTrainingListCallback callback;


        @Override
        protected String doInBackground(String... path) {


            // Replaced on the background thread before the request, so a failed request leaves an
            // empty list and the callback then finds no records.
            list = new ArrayList<>();
            try {

                URL url = new URL(path[0]);

                Log.d("DIIM connect 2",path[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setUseCaches (false);
                connection.connect();



                // getResponseMessage also makes the request, before the body is read.
                Log.d("DIIM connect",connection.getResponseMessage());

                InputStream stream = connection.getInputStream();
                InputStreamReader body = new InputStreamReader(stream, "UTF-8");
                BufferedReader read = new BufferedReader(body);
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = read.readLine()) != null) {
                    builder.append(line);
                }
                Log.d("DIIMS derp", builder.toString());
                JSONArray array = null;
                try {
                    // A body that is not a JSON array leaves array null, so the list stays empty.
                    array = new JSONArray(builder.toString());
                } catch (JSONException e) {
                }

                try {
                    if (array != null && array.length() > 0) {

                        Log.d("DIIMS array", array.toString());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject data = array.getJSONObject(i);
                            // Entries without RECID are skipped.
                            if (data.has("RECID")) {



                                Training temp = new Training();
                                temp.id = data.getString("RECID");
                                // RECID and TARIKH are read with getString, which throws when the
                                // key is missing. The JSONException is caught outside the loop, so
                                // parsing stops there, and records already added stay in the list.
                                temp.date = data.getString("TARIKH");
                                temp.start = data.isNull("MULA") ? null :   data.getString("MULA");
                                temp.end = data.isNull("TAMAT") ? null :   data.getString("TAMAT");
                                temp.institut = data.isNull("INSTITUT") ? null : data.getString("INSTITUT");
                                temp.trainer = data.isNull("NOJL") ? null : data.getString("NOJL");
                                // An empty trainer or student name is stored as null, the same as
                                // a JSON null.
                                temp.trainername = data.isNull("JURULATIH") || data.getString("JURULATIH").isEmpty() ? null : data.getString("JURULATIH");
                                temp.student = data.isNull("NOKP") ? null : data.getString("NOKP");
                                temp.studentname = data.isNull("NAMA") || data.getString("NAMA").isEmpty() ? null : data.getString("NAMA");
                                // A missing stage becomes 0, and a missing class or plate becomes
                                // null.
                                temp.peringkat = data.has("PERINGKAT") ? data.getInt("PERINGKAT") : 0;
                                temp.kelas = data.has("KELAS") ? data.getString("KELAS") : null;
                                temp.platno = data.has("NOPLAT") ? data.getString("NOPLAT") : null;


                                list.add(temp);

                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.d("DIIMS data error",String.valueOf(e.getMessage()));
                }


            }
            catch (MalformedURLException mue)
            {
                Log.d("DIIMS b",String.valueOf(mue.getMessage()));
            }
            catch (IOException e) {
                Log.d("DIIMS t",String.valueOf(e.getMessage()));
            }


            // The callback reads list first, then the screen is redrawn.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    callback.trainingList();
                    updateUI();
                }
            });


            return null;
        }
    }

    /**
     * Posts a student check-in or check-out to path[0]. The caller sets the fields before execute.
     * On success it shows a message, pops the top fragment and redraws.
     */
    class StudentLog extends AsyncTask<String,String,String> {

        String jurulatih;
        String pelajar;
        String kelas;
        String platno;
        int peringkat;
        /**
         * A value of 0 means no fix was taken; the payload then leaves the coordinates out.
         */
        double lat = 0;
        double lng = 0;
        /**
         * This field hides the fragment's isnew inside the task, so the success message and the
         * newtraining reset follow the task's flag, not the screen mode.
         */
        boolean isnew = true;

        @Override
        protected String doInBackground(String... path) {

            boolean isvalid = false;
            try {

                URL url = new URL(path[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // Payload keys: pelatih (trainer), pelajar, kelas, kenderaan (plate), peringkat
                // and, when present, lat and lng.
                JSONObject payload = new JSONObject();
                try {
                    payload.put("pelatih", jurulatih);
                    payload.put("pelajar", pelajar);
                    payload.put("kelas", kelas);
                    payload.put("kenderaan", platno);
                    payload.put("peringkat", peringkat);
                    // Coordinates are sent only when GPS is in use and lat is nonzero.
                    if (!skipGPS) {
                        if (lat != 0)
                            payload.put("lat", lat);
                        if (lat != 0)
                            payload.put("lng", lng);
                    }

                } catch (JSONException e) {
                }

                // The body is written before connect(); getOutputStream already opens the
                // connection, so the connect() call after it does not change the request.
                OutputStream out = connection.getOutputStream();
                out.write(payload.toString().getBytes("UTF-8"));
                connection.connect();
                out.close();

                InputStream stream = connection.getInputStream();
                InputStreamReader body = new InputStreamReader(stream, "UTF-8");
                BufferedReader read = new BufferedReader(body);
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = read.readLine()) != null) {
                    builder.append(line);
                }

                Log.d("DIIMS", builder.toString());

                JSONObject json = null;
                try {
                    // A body that is not a JSON object leaves json null and the log counted as
                    // failed.
                    json = new JSONObject(builder.toString());
                } catch (JSONException e) {
                }

                if (json != null) {

                    if (!json.has("error")) {

                        // Success needs no error key and a record id under either recid or RECID.
                        if (json.has("recid") || json.has("RECID"))  isvalid = true;

                    } else {
                        isvalid = false;
                        try {
                            // The server's error text is shown; isvalid stays false.
                            final String iserror = json.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(iserror);
                                }
                            });
                        }
                        catch (Exception e)
                        {

                        }

                    }

                }
            }
            catch (MalformedURLException mue)
            {
                Log.d("DIIMS",String.valueOf(mue.getMessage()));
            }
            catch (IOException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            }

            final boolean finalvalid = isvalid;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);

                    // Only a successful check-in resets newtraining; a check-out keeps the screen
                    // selections.
                    if (finalvalid) {

                        tListener.showMessage(isnew ? "Successfully logged in student" : "Sucessfully Logged Out");
                        tListener.popFragment();
                        if (isnew)
                            newtraining = new Training();
                    }

                    // Runs whether or not the post succeeded, so the screen always reflects the
                    // latest state.
                    updateUI();
                }
            });

            return null;
        }
    }


    /**
     * Logs the trainer in or out at path[0] and, on success, copies the returned session into mt,
     * pops the top fragment and redraws.
     */
    class TrainerLog extends AsyncTask<String,String,String> {

        String jurulatih;
        @Override
        protected String doInBackground(String... path) {

            boolean isvalid = false;
            try {

                URL url = new URL(path[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The method depends on mt.id at run time: PUT closes an existing session and POST
                // opens a new one. This matches the URL built in the trainer handler.
                connection.setRequestMethod(mt.id != null ? "PUT" : "POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                JSONObject payload = new JSONObject();
                try {
                    // The only payload field is the trainer number from the fingerprint.
                    payload.put("pelatih", jurulatih);
                } catch (JSONException e) {
                }

                OutputStream out = connection.getOutputStream();
                out.write(payload.toString().getBytes("UTF-8"));
                connection.connect();
                out.close();

                InputStream stream = connection.getInputStream();
                InputStreamReader body = new InputStreamReader(stream, "UTF-8");
                BufferedReader read = new BufferedReader(body);
                StringBuilder builder = new StringBuilder();
                String line;
                while((line = read.readLine()) != null) {
                    builder.append(line);
                }

                Log.d("DIIMS", builder.toString());

                JSONObject json = null;
                try {
                    // A body that is not a JSON object leaves json null and mt unchanged.
                    json = new JSONObject(builder.toString());
                } catch (JSONException e) {
                }

                if (json != null) {

                    if (json.has("error")) {
                        isvalid = false;
                        try {
                            final String iserror = json.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(iserror);
                                }
                            });
                        }
                        catch (Exception e)
                        {

                        }
                    } else  if (json.has("RECID")) {

                        try {

                            // RECID, TARIKH, MULA, NOJL and JURULATIH are required; a missing one
                            // throws, and the exception is caught. Fields assigned before that
                            // point stay in mt while isvalid stays false. TAMAT and activetotal
                            // are optional and default to null and 0.
                            mt.id = json.getString("RECID");
                            mt.date = json.getString("TARIKH");
                            mt.start = json.getString("MULA");
                            mt.end = json.has("TAMAT") ? json.getString("TAMAT") : null;
                            mt.nojl = json.getString("NOJL");
                            mt.name = json.getString("JURULATIH");
                            // activetotal feeds the active-session counter drawn by updateUI.
                            mt.active = json.has("activetotal") ? json.getInt("activetotal") : 0;
                            isvalid = true;
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }
            }
            catch (MalformedURLException mue)
            {
                Log.d("DIIMS",String.valueOf(mue.getMessage()));
            }
            catch (IOException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            }


            final boolean finalvalid = isvalid;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.openProgress(false);

                    // The top fragment is popped only on success; the screen is redrawn either
                    // way.
                    if(finalvalid) {

                        tListener.popFragment();

                    }

                    updateUI();

                }
            });

            // The return value is unused; the results reach the screen through mt and updateUI.
            return null;
        }
    }
}
