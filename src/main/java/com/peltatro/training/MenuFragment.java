/*
 * Builds the main menu screen and sends each menu entry to the hosting activity through the
 * TrainingAPI captured in onAttach. The training entries create a blank Training with a set
 * peringkat value, or a blank MotorcycleTraining, and pass this fragment along with it. The
 * preference and finger-registration entries first go through openLogin, whose callback pops the
 * top fragment before continuing. Finger registration then opens fingerprint capture and, for a
 * valid capture, runs RegisterThumb, which POSTs the print to the server's "/thumb" path and
 * reports the outcome on the UI thread. updateMenu hides the motorcycle section when the
 * "device_option" preference is true.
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
import android.widget.LinearLayout;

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

public class MenuFragment extends Fragment {

    LinearLayout kpp03;
    LinearLayout kpp02;
    LinearLayout qti;
    LinearLayout lecture_list;
    LinearLayout train_list;
    LinearLayout motorcycle_list;
    LinearLayout registerfinger;
    LinearLayout registerstudent;
    LinearLayout motorcycle;
    LinearLayout preference;
    LinearLayout motorcycle_layout;
    LinearLayout attendance_layout;

    /**
     * Set only when the attaching context implements TrainingAPI. Every click handler and
     * RegisterThumb call through it without a null check, so the host activity must implement the
     * interface.
     */
    TrainingAPI tListener;

    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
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
        View v = inflater.inflate(R.layout.fragment_menu, container, false);
        // Each view is looked up in the inflated fragment_menu layout, so the listeners below
        // attach to this fragment's own views.
        kpp03 = v.findViewById(R.id.kpp03);
        kpp02 = v.findViewById(R.id.kpp02);
        qti = v.findViewById(R.id.qti);
        lecture_list = v.findViewById(R.id.lecture_list);
        train_list = v.findViewById(R.id.train_list);
        motorcycle_list = v.findViewById(R.id.motorycle_list);
        registerfinger = v.findViewById(R.id.register_finger);
        registerstudent = v.findViewById(R.id.register_student);
        motorcycle = v.findViewById(R.id.create_motor);
        motorcycle_layout = v.findViewById(R.id.motorcycle_layout);
        attendance_layout = v.findViewById(R.id.attendance);

        train_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tListener.openTrainingList();
            }
        });
        lecture_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tListener.openCourseList();
            }
        });
        // The listeners below capture fragment. Inside the anonymous classes, this would be the
        // listener object, not the fragment the host needs as the caller.
        preference = v.findViewById(R.id.preference);
        Fragment fragment = this;
        preference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is requested with false here, while finger registration passes true. After
                // a successful login, the top fragment is popped and then the preference screen
                // opens.
                tListener.openLogin(new LoginCallback() {
                    @Override
                    public void LoggedIn() {
                        tListener.popFragment();
                        tListener.openPreference();
                    }
                }, false, fragment);
            }
        });
        registerstudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tListener.registerStudent();
            }
        });
        kpp02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each Training entry starts from a fresh object and differs only in peringkat:
                // kpp02 uses 1, kpp03 uses 2 and qti uses 4.
                Training train = new Training();
                train.peringkat = 1;
                tListener.openTraining(train, fragment);
            }
        });
        motorcycle_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tListener.openMotorcycleTrainingList();
            }
        });
        motorcycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MotorcycleTraining mt = new MotorcycleTraining();
                tListener.openMotorcycleTraining(mt, fragment);
            }
        });
        kpp03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Training train = new Training();
                train.peringkat = 2;
                tListener.openTraining(train, fragment);
            }
        });
        qti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Training train = new Training();
                train.peringkat = 4;
                tListener.openTraining(train, fragment);
            }
        });
        registerfinger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tListener.openLogin(new LoginCallback() {
                    @Override
                    public void LoggedIn() {
                        tListener.popFragment();
                        tListener.getManagementToken();
                        // The capture starts with no preset icno, with search shown and in
                        // register mode.
                        FingerPrintConfig cf = new FingerPrintConfig();
                        cf.icno = null;
                        cf.showsearch = true;
                        cf.isregister = true;

                        tListener.openFingerPrintWithDefault(cf, new CallbackAPI() {
                            @Override
                            public void fingerPrintFinish(ThumbprintVerification tp) {
                                // The upload runs only for a valid result that has thumb1.
                                // Otherwise nothing happens, and no progress dialog is opened.
                                if (tp.valid && tp.thumb1 != null) {
                                    // This progress dialog is closed by the final runOnUiThread
                                    // block in RegisterThumb.doInBackground, which runs whether
                                    // the upload succeeds or fails.
                                    tListener.openProgress(true);
                                    tListener.setProgressMessage("Mendaftarkan cap jari bagi " + tp.icno + " : " + tp.name);
                                    RegisterThumb rt = new RegisterThumb();
                                    rt.tp = tp;
                                    // The target is the host's server URL plus "/thumb". rt.tp is
                                    // set before execute because doInBackground reads it.
                                    rt.execute(tListener.getServerUrl() + "/thumb");
                                }
                            }
                        }, fragment);

                    }
                }, true, fragment);

            }
        });
        attendance_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tListener.openAttendance();
            }
        });

        updateMenu();

        return v;
    }

    /**
     * A missing "device_option" key reads as false, which leaves the motorcycle section visible.
     * For example, true gives GONE and false gives VISIBLE. This uses motorcycle_layout, so it can
     * run only after onCreateView has set it.
     */
    public void updateMenu() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean car_option = sp.getBoolean("device_option", false);
        motorcycle_layout.setVisibility(car_option ? View.GONE : View.VISIBLE);
    }

    /**
     * Does the whole request in doInBackground and posts its UI updates itself through
     * runOnUiThread. It returns null and has no onPostExecute.
     */
    class RegisterThumb extends AsyncTask<String, String, String> {
        public ThumbprintVerification tp;

        @Override
        protected String doInBackground(String... path) {
            HttpURLConnection connection;
            URL url = null;
            boolean isvalid = false;

            try {
                url = new URL(path[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // The token header is read from the host on the background thread, for each
                // request.
                connection.setRequestProperty("token", tListener.getManagementToken());

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // The body holds the hex form of tp.passedthumb as "data", plus "jari", "nama" and
                // "nokp". If a put throws, the keys added before it are still sent.
                JSONObject jsonParam = new JSONObject();
                try {
                    jsonParam.put("data", Utility.bytesToHex(tp.passedthumb));
                    jsonParam.put("jari", tp.finger);
                    jsonParam.put("nama", tp.name);
                    jsonParam.put("nokp", tp.icno);
                } catch (JSONException e) {

                }

                // The body is written before connect(). Because getOutputStream has already opened
                // the connection, connect() has no further effect.
                OutputStream os = connection.getOutputStream();
                os.write(jsonParam.toString().getBytes("UTF-8"));

                connection.connect();
                os.close();

                // For an HTTP error status this throws IOException. That is caught below, so
                // isvalid stays false and only the progress dialog is closed.
                InputStream in = connection.getInputStream();

                InputStreamReader isw = new InputStreamReader(in, "UTF-8");

                BufferedReader reader = new BufferedReader(isw);
                StringBuilder sb = new StringBuilder();
                String result;

                // Lines are joined without separators, which is enough for parsing a JSON body.
                while ((result = reader.readLine()) != null) {
                    sb.append(result);
                }
                Log.d("DIIMS", sb.toString());
                JSONObject data = null;
                try {
                    data = new JSONObject(sb.toString());
                } catch (JSONException e) {

                }
                // A body that is not a JSON object leaves data null. That counts as failure, with
                // no message shown.
                if (data != null) {
                    // "error" is checked first, so a body that has both "error" and "success"
                    // counts as failure, and the server's error text is shown.
                    if (data.has("error")) {
                        isvalid = false;
                        try {
                            String iserror = data.getString("error");
                            // The message is posted only while the fragment is still attached to
                            // an activity.
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(iserror);
                                }
                            });

                        } catch (Exception e) {

                        }
                    } else if (data.has("success")) {
                        isvalid = true;
                    }
                }

            } catch (MalformedURLException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS", String.valueOf(e.getMessage()));
            }
            final boolean finalvalid = isvalid;
            // Reached on every path, exceptions included, so the progress dialog opened before
            // execute is closed while the fragment is attached. The thanks message appears only
            // when the server answered "success".
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalvalid)
                        tListener.showMessage("Berjaya mendaftar cap jari. Terima kasih.");
                    tListener.openProgress(false);
                }
            });

            return null;
        }

    }
}
