package com.peltatro.training;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.allafen.ktmykaddroid.LicenseEngine;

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

/**
 * Settings screen for the permit, the lecture, phone or car mode, the default car, GPS tracking
 * and a custom server. Edits stay in preferenceOption until the save button writes them.
 */
public class PreferenceFragment extends Fragment {
    EditText pref;
    TextView deviceid;
    EditText custom_server;
    Switch gps_track;
    Button car_option,lecture_option;
    Button phone_option,default_car;
    TextView car_value;
    Button idcopy;

    Button finish;
    Button saving;
    Button update;
    Switch toggle_server;
    SharedPreferences sp;
    boolean initialsetup=false;
    // Set after login so the switch change caused by updateUI is ignored
    boolean wait_for_auth=false;
    String did;
    TrainingAPI tListener;
    PreferenceOption preferenceOption=new PreferenceOption();

    public PreferenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement TrainingAPI, otherwise tListener stays null.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_preference, container, false);
        pref=(EditText) v.findViewById(R.id.institut);
        deviceid=(TextView) v.findViewById(R.id.deviceid);
        toggle_server=(Switch) v.findViewById(R.id.toggle_server);
        custom_server=(EditText) v.findViewById(R.id.custom_server);
        idcopy=(Button) v.findViewById(R.id.idcopy);
        saving=(Button) v.findViewById(R.id.saving);
        update=(Button) v.findViewById(R.id.update_gps);
        finish=(Button) v.findViewById(R.id.finish);
        gps_track=(Switch) v.findViewById(R.id.gps_track);
        car_option=(Button) v.findViewById(R.id.car_option);
        phone_option=(Button) v.findViewById(R.id.phone_option);
        default_car=(Button) v.findViewById(R.id.default_car);
        car_value=(TextView) v.findViewById(R.id.car_value);
        lecture_option=(Button) v.findViewById(R.id.lecture_option);
        final PreferenceFragment fragment=this;

        lecture_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when lecture mode is already selected.
                if (!preferenceOption.lectureoption) {
                    // Lecture mode clears the device option and the default car.
                    final Runnable setLectureToTrue=new Runnable() {
                        @Override
                        public void run() {
                            preferenceOption.deviceoption=false;
                            preferenceOption.defaultcar=null;
                            preferenceOption.lectureoption=true;
                            updateUI();
                        }
                    };
                    // During initial setup, lecture mode needs a saved permit (the stored
                    // server_key, not the field text) and a login before it is applied.
                    if (initialsetup) {
                        sp.edit();
                        String savedPermit=sp.getString("server_key",null);

                        if (savedPermit==null || savedPermit.isEmpty()) {
                            tListener.showMessage("Please set the permit first");
                        } else {
                            tListener.openLogin(new LoginCallback() {
                                @Override
                                public void LoggedIn() {
                                    getActivity().runOnUiThread(setLectureToTrue);
                                }
                            },true,fragment);
                        }
                    } else {
                        getActivity().runOnUiThread(setLectureToTrue);
                    }

                }
            }
        });

        default_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String permit=pref.getText().toString();
                // Checks the text in the field, not the saved permit. The vehicle list is opened
                // with "D,DA".
                if (permit.isEmpty()) {
                    tListener.showMessage("Please select a permit first");
                } else {
                    tListener.openVehicleList("D,DA", new VehicleCallback() {
                        @Override
                        public void vehicleSelected(Vehicle vehicle) {
                            preferenceOption.defaultcar=vehicle.platno;
                            tListener.popFragment();
                            updateUI();
                        }
                    },fragment);
                }
            }
        });
        car_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferenceOption.lectureoption=false;
                preferenceOption.deviceoption=true;
                updateUI();
            }
        });
        phone_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Phone mode clears the default car. Car mode keeps it.
                preferenceOption.deviceoption=false;
                preferenceOption.lectureoption=false;
                preferenceOption.defaultcar=null;
                updateUI();
            }
        });

        gps_track.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Turning tracking on only sticks if both fine and coarse location are granted.
                // Otherwise the switch is set back off.
                if (b) {
                    tListener.permissionChecking(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                preferenceOption.gpstrack=true;
                                updateUI();
                            } else {
                                preferenceOption.gpstrack=false;
                                updateUI();
                                tListener.showMessage("GPS permission wasn't granted. Unable to activate gps tracking");
                            }
                        }
                    });
                } else {
                    preferenceOption.gpstrack=b;
                    updateUI();
                }
            }
        });

        // Finish is shown only during initial setup, and the device ID and its copy button only
        // outside it.
        finish.setVisibility(initialsetup ? View.VISIBLE : View.GONE);
        idcopy.setVisibility(initialsetup ? View.GONE : View.VISIBLE);
        deviceid.setVisibility(initialsetup ? View.GONE : View.VISIBLE);
        // sp must be loaded before setDefaultValue and before any listener reads it.
        getSharedPreference();
        custom_server.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                preferenceOption.custom_server=editable.toString();
            }
        });

        idcopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Deviceid", did);
                clipboard.setPrimaryClip(clip);
                tListener.showMessage("Device ID Copied");
            }
        });

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finish does not write preferences. A default car is required only in car mode.
                String permit=pref.getText().toString();
                if (permit.isEmpty()) {
                    tListener.showMessage("Please set the initial permit");
                } else if (preferenceOption.deviceoption && (preferenceOption.defaultcar==null || preferenceOption.defaultcar.isEmpty())) {
                    tListener.showMessage("Please select a default car");
                } else {
                    tListener.doNormalMenu();
                }
            }
        });
        saving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String permit=pref.getText().toString();

                if (permit.isEmpty()) {
                    tListener.showMessage("Please set the initial permit");
                }
                else if (preferenceOption.deviceoption && (preferenceOption.defaultcar==null || preferenceOption.defaultcar.isEmpty())) {
                    tListener.showMessage("Please set the default car");
                } else if (preferenceOption.toggle_server && (preferenceOption.custom_server==null || preferenceOption.custom_server.isEmpty())) {
                    tListener.showMessage("Please set the custom server or toggle to default server");
                } else {
                    SharedPreferences.Editor editor=sp.edit();
                    Log.d("This is string",permit);
                    editor.putString("server_key", permit);
                    editor.putBoolean("lecture_option", preferenceOption.lectureoption);
                    // Lecture mode always saves gps tracking off, device option off and no default
                    // vehicle. setDefaultValue applies the same rule when reading back.
                    editor.putBoolean("gps_track",preferenceOption.lectureoption?false: preferenceOption.gpstrack);
                    editor.putBoolean("device_option", preferenceOption.lectureoption?false:preferenceOption.deviceoption);
                    editor.putString("default_vehicle",preferenceOption.lectureoption?null:preferenceOption.defaultcar);
                    // The custom server is stored only while the toggle is on, otherwise null.
                    editor.putString("custom_server",preferenceOption.toggle_server?preferenceOption.custom_server:null);
                    editor.putBoolean("toggle_server", preferenceOption.toggle_server);
                    editor.commit();
                }
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During initial setup the update needs a saved permit, a custom server value when
                // the toggle is on, and a login.
                if (initialsetup) {
                    sp.edit();
                    String savedPermit=sp.getString("server_key",null);

                    if (savedPermit==null || savedPermit.isEmpty()) {
                        tListener.showMessage("Please set the permit first");
                    } else if (preferenceOption.toggle_server && (preferenceOption.custom_server==null || preferenceOption.custom_server.isEmpty())) {
                        tListener.showMessage("Please set the custom server first or toggle to default server");
                    } else {
                        tListener.openLogin(new LoginCallback() {
                            @Override
                            public void LoggedIn() {
                                tListener.popFragment();
                                tListener.openProgress(true);
                                tListener.setProgressMessage("Getting current location");
                                // The position is sent only once updateGPS delivers it. The
                                // progress view stays open until UpdateGPS finishes.
                                tListener.updateGPS(new GPSCallback() {
                                    @Override
                                    public void getGPS(double lat, double lng) {
                                        UpdateGPS gp=new UpdateGPS();
                                        gp.lat=lat;
                                        gp.lng=lng;
                                        gp.execute(tListener.getServerUrl()+"/gps");
                                        tListener.setProgressMessage("Saving current location");
                                    }
                                });
                            }
                        },true,fragment);
                    }
                } else {
                    tListener.openProgress(true);
                    tListener.setProgressMessage("Getting current location");
                    tListener.updateGPS(new GPSCallback() {
                        @Override
                        public void getGPS(double lat, double lng) {
                            UpdateGPS gp=new UpdateGPS();
                            gp.lat=lat;
                            gp.lng=lng;
                            gp.execute(tListener.getServerUrl()+"/gps");
                            tListener.setProgressMessage("Saving current location");
                        }
                    });
                }
            }
        });

        // During initial setup, switching the custom server on needs a login first. The switch is
        // put back off at once, which fires this listener again with false and keeps toggle_server
        // false. Only LoggedIn sets it true, and the setChecked(true) from updateUI is then
        // swallowed by wait_for_auth.
        toggle_server.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (wait_for_auth) {
                    wait_for_auth=false;
                } else if (initialsetup){

                    if (b) {
                        toggle_server.setChecked(false);
                        tListener.openLogin(new LoginCallback() {
                            @Override
                            public void LoggedIn() {
                                tListener.popFragment();
                                wait_for_auth=true;
                                preferenceOption.toggle_server=true;
                                updateUI();
                            }
                        },false,fragment);
                    } else {
                        preferenceOption.toggle_server=false;
                        updateUI();
                    }
                } else {
                    preferenceOption.toggle_server=b;
                    updateUI();
                }
            }
        });

        // The listeners are attached before this first updateUI, so restoring stored switch states
        // goes through them.
        setDefaultValue();
        updateUI();
        getDeviceId();
        return v;
    }

    /**
     * Loads preferenceOption from shared preferences with the same lecture and toggle rules used
     * when saving. Missing keys give false or null.
     */
    private void setDefaultValue() {
        boolean lectureOption=sp.getBoolean("lecture_option",false);
        preferenceOption.deviceoption= lectureOption?false:sp.getBoolean("device_option",false);
        preferenceOption.permit=sp.getString("server_key",null);
        preferenceOption.gpstrack= lectureOption?false:sp.getBoolean("gps_track",false);
        preferenceOption.defaultcar= lectureOption?null:sp.getString("default_vehicle",null);
        preferenceOption.lectureoption=lectureOption;
        preferenceOption.custom_server=sp.getBoolean("toggle_server",false)?sp.getString("custom_server",null):null;
        preferenceOption.toggle_server=sp.getBoolean("toggle_server",false);
    }

    /**
     * Pushes preferenceOption into the views. setChecked on gps_track and toggle_server fires
     * their listeners only when the state changes. Those listeners set the same value and call
     * updateUI again, and the second pass changes nothing, so it ends.
     */
    private void updateUI() {
        // The permit field is always reset to the last loaded value. Text typed but not yet saved
        // is replaced whenever updateUI runs.
        pref.setText(preferenceOption.permit);
        gps_track.setChecked(preferenceOption.gpstrack);
        phone_option.setBackgroundResource(!preferenceOption.deviceoption && !preferenceOption.lectureoption?R.color.colorGreen:R.color.colorWhite);
        car_option.setBackgroundResource(preferenceOption.deviceoption && !preferenceOption.lectureoption?R.color.colorGreen:R.color.colorWhite);
        lecture_option.setBackgroundResource(preferenceOption.lectureoption?R.color.colorGreen:R.color.colorWhite);
        car_value.setVisibility(preferenceOption.defaultcar!=null && !preferenceOption.defaultcar.isEmpty() ?View.VISIBLE:View.GONE);
        car_value.setText(preferenceOption.defaultcar);
        default_car.setText(preferenceOption.defaultcar!=null && !preferenceOption.defaultcar.isEmpty() ?"CHANGE":"SET DEFAULT CAR");
        toggle_server.setChecked(preferenceOption.toggle_server);
        // Setting this text fires the TextWatcher, which copies the field back into custom_server.
        // So after any updateUI, custom_server holds the field's text, and a null value comes back
        // as an empty string.
        custom_server.setText(preferenceOption.toggle_server ? preferenceOption.custom_server : null);
        custom_server.setEnabled(preferenceOption.toggle_server);
    }

    /**
     * If LicenseEngine throws, did keeps its previous value, and that value (possibly null) is
     * still shown.
     */
    private void getDeviceId() {
        try {
            did=LicenseEngine.getDeviceID(getActivity());
        } catch (Exception e) {
            Log.d("License Error",e.toString());
        } finally {
            deviceid.setText(did);
        }
    }
    public void getSharedPreference() {
        getActivity();
        sp= PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Working copy of the settings shown on screen. It is written to shared preferences only by
     * the save button.
     */
    private class PreferenceOption {
        String permit=null;
        boolean deviceoption=false;
        boolean gpstrack=false;
        String deviceid=null;
        String defaultcar=null;
        boolean lectureoption=false;
        String custom_server= null;
        boolean toggle_server=false;
    }


    /**
     * Sends the current position as a PUT with a JSON body of lat and lng to the given URL. It
     * reports success only when the reply parses as JSON, has no "error" key and has an "INSTITUT"
     * key. An unparsable reply, an HTTP failure or an IO error all end in "Something went wrong".
     * The progress view is always closed at the end.
     */
    class UpdateGPS extends AsyncTask<String, String,String> {
        public double lat,lng;
        public GPSChecking check;

        @Override
        protected String doInBackground(String... strings) {
            boolean isvalid=false;
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("PUT");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                JSONObject jo=new JSONObject();
                try {
                    // JSONObject.put rejects NaN and infinite doubles. The exception is ignored,
                    // so such a coordinate is left out of the body.
                    jo.put("lat",lat);
                    jo.put("lng",lng);
                } catch (JSONException je) {

                }

                OutputStream out = urlConnection.getOutputStream();
                out.write(jo.toString().getBytes("UTF-8"));

                urlConnection.connect();
                out.close();

                InputStream it = urlConnection.getInputStream();
                InputStreamReader is = new InputStreamReader(it, "UTF-8");
                BufferedReader reader = new BufferedReader(is);
                StringBuilder read = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    read.append(line);
                }
                Log.d("DIIMS",read.toString());
                JSONObject jsonObject=null;
                try {
                    jsonObject=new JSONObject(read.toString());
                } catch (JSONException je) {

                }

                if (jsonObject!=null) {
                    // The server's error text is shown as is, and the generic failure message
                    // follows it.
                    if (jsonObject.has("error")) {
                        isvalid=false;
                        try {
                            final String iserror=jsonObject.getString("error");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tListener.showMessage(iserror);
                                }
                            });
                        } catch (Exception e) {
                        }
                    } else {
                        isvalid=jsonObject.has("INSTITUT");
                    }
                }

            } catch (final MalformedURLException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            } catch (IOException e) {
                Log.d("DIIMS",String.valueOf(e.getMessage()));
            }
            final boolean finalvalid=isvalid;
            // UI calls must run on the main thread, and doInBackground runs on a worker thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tListener.showMessage(finalvalid?"Update successful":"Something went wrong");
                    tListener.openProgress(false);
                }
            });

            return null;
        }
    }
}
