/*
 * Hosts the app's screens in one fragment container and answers the TrainingAPI calls its
 * fragments make. Most navigation methods hide the screen named by the caller's type, add a newly
 * built fragment and push the transaction on the back stack, so popFragment or the back key shows
 * the hidden screen again. Each new fragment is kept in a field so that later hides reach that
 * instance. The permit stored in preferences picks the server path and the Room database file, and
 * startGPSService starts or stops GPSService from the active trainings in that database. Location
 * methods take one fix, optionally posting it to the server for a check, and the private card and
 * fingerprint routines run USB reads on worker threads and fill the student or lecturer record.
 */
package com.peltatro.training;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.room.Room;

import com.allafen.ktmykaddroid.CCID_Driver;
import com.allafen.ktmykaddroid.Device;
import com.allafen.ktmykaddroid.Extractor;
import com.allafen.ktmykaddroid.Fingerprint;
import com.allafen.ktmykaddroid.GenericUSB_Transmission;
import com.allafen.ktmykaddroid.IUsbEvent;
import com.allafen.ktmykaddroid.JpnContainer;
import com.allafen.ktmykaddroid.LicenseEngine;
import com.allafen.ktmykaddroid.Morpho_Driver;
import com.allafen.ktmykaddroid.MyKad;
import com.allafen.ktmykaddroid.RequestContainer;
import com.allafen.ktmykaddroid.Smartcard;
import com.allafen.ktmykaddroid.UsbDeviceContainer;
import com.allafen.ktmykaddroid.VerifyResultsContainer;
import com.allafen.ktmykaddroid.enums.DEVICE_FILTER;
import com.allafen.ktmykaddroid.enums.REQUEST_TYPE;
import com.peltatro.training.database.AppDatabase;
import com.peltatro.training.database.GPSTrack;
import com.peltatro.training.database.TrainingTrack;
import com.peltatro.training.database.TrainingTrackDAO;
import com.peltatro.training.services.GPSService;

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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements TrainingAPI {

    /**
     * Fragment references used as the targets of hide calls. Navigation methods reassign most of
     * them to the instance they add, so a later hide acts on the screen that is actually on
     * display.
     */
    TrainingListFragment listfrag;
    CourseFragment coursefrag;
    MotorcycleListFragment motorlistfrag;
    PartnerListFragment partnerFragment;
    MotorCycleFragment motorfrag;
    CameraFragment camerafrag;
    CourseListFragment courselist;
    TrainingFragment trainfrag;
    MotorCycleStudentListFragment motorcyclestudentlist;
    AttendanceFragment attendancefrag;
    CourseLogFragment coursestudentlistfrag;
    /**
     * Set by each location request; MyLocationListener and onDestroy use it to remove updates.
     */
    LocationManager locationManager;
    Button trainbutton, coursebutton;
    RegisterFinger registerfinger;
    MenuFragment menufrag;
    PreferenceFragment preffrag;
    FingerPrint fingerfrag;
    LoginFragment loginfrag;
    StudentFragment studentfrag;
    VehicleListFragment vehicleList;
    /**
     * Holds only the newest listener, because every location request replaces it. An earlier
     * listener stays registered until its own first fix, when it removes itself.
     */
    MyLocationListener locationListener;
    /**
     * Created on first use by setConnectHandlers or usbEventHandler and then shared by both.
     */
    GenericUSB_Transmission genericEventHandler = null;
    /**
     * Connection flags set from USB status events and shown by setConnectedStatus;
     * licenseActivated is set by init.
     */
    boolean cardConnection = false;
    boolean thumbConnection = false;
    boolean licenseActivated = false;
    /**
     * Camera screen last opened by openCamera; openStudentList hides it when the caller is neither
     * FingerPrint nor AttendanceFragment.
     */
    CameraFragment cm;
    /**
     * Replaced by a new worker for each card read or fingerprint check.
     */
    CustomWorkerThread cworkerthread = null;
    /**
     * Rebuilt at the start of each card read or fingerprint check and used by the task that runs
     * on the worker thread.
     */
    GenericUSB_Transmission genericUSBObj = null;
    /**
     * Data extracted by the latest card read.
     */
    JpnContainer jpnObj = null;
    Toast toast = null;
    /**
     * Action waiting for the answer to the location permission request with code 10;
     * onRequestPermissionsResult runs it once and then clears it.
     */
    Runnable gpsrunnable = null;
    /**
     * One dialog shared by every screen through openProgress and setProgressMessage. The card and
     * fingerprint tasks also dismiss it when they finish.
     */
    ProgressDialog progress = null;
    List<byte[]> thumbTemplateList = null;
    /**
     * Cached by fetchDatabase and swapped when the permit changes.
     */
    AppDatabase appDatabase = null;
    /**
     * Records filled by readCard (id number and two thumb templates) and marked by
     * checkFingerPrint; setUI shows them.
     */
    ThumbprintVerification student = new ThumbprintVerification();
    ThumbprintVerification lecturer = new ThumbprintVerification();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The screens are built anew below, so fragments saved by an earlier instance (after a
        // rotation, say) are not restored under them.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        // The dialog starts non-cancelable. openProgress lets it be cancelled only after it has
        // stayed on screen for 30 s.
        progress = new ProgressDialog(this);
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);

        // A new activity instance starts with these fields null, so each check here creates its
        // fragment.
        if (listfrag == null) {
            listfrag = new TrainingListFragment();
        }
        if (camerafrag == null) {
            camerafrag = new CameraFragment();
        }

        if (trainfrag == null) {
            trainfrag = new TrainingFragment();
        }


        if (fingerfrag == null) {
            fingerfrag = new FingerPrint();
        }

        if (studentfrag == null) {
            studentfrag = new StudentFragment();
        }

        if (motorfrag == null) {
            motorfrag = new MotorCycleFragment();
        }

        if (attendancefrag == null) {
            attendancefrag = new AttendanceFragment();
        }

        // These fragments are only built here, not added. They are ready as hide targets until a
        // navigation method replaces them.
        cm = new CameraFragment();
        courselist = new CourseListFragment();
        coursefrag = new CourseFragment();
        menufrag = new MenuFragment();
        preffrag = new PreferenceFragment();

        // Marks the preference screen as first-time setup before it may be added below.
        preffrag.initialsetup = true;
        String permit = getPermit();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // A stored, non-empty permit opens the menu. Otherwise the preference screen opens so that
        // a permit can be entered. For example, with no "server_key" saved anywhere, getPermit
        // returns null and preffrag is shown.
        fragmentTransaction.add(R.id.fragment_container, permit != null && !permit.isEmpty() ? menufrag : preffrag);
        fragmentTransaction.commit();
        // Activates the license and updates the license label, which must exist, so this call
        // comes after setContentView.
        init();

        trainbutton = (Button) findViewById(R.id.training_list);
        coursebutton = (Button) findViewById(R.id.course_list);
        // Starts or stops tracking to match the active trainings of the current permit's database.
        startGPSService();
    }

    @Override
    protected void onDestroy() {
        // A location request still waiting for its first fix is dropped with the activity.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public void startGPSService() {
        // The query runs off the main thread, because Room rejects main-thread queries unless told
        // otherwise.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (fetchDatabase().allDao()) {
                    TrainingTrackDAO dao = fetchDatabase().allDao();
                    // Any active training means the GPS service should run; an empty list stops
                    // it.
                    List<TrainingTrack> tracks = dao.getActiveTraining();

                    if (tracks.size() > 0) {
                        // The start is posted back to the UI thread, while the stop below is sent
                        // straight from the background thread.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent serviceIntent = new Intent(getApplicationContext(), GPSService.class);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    // From Android 8.0 a service started this way must call
                                    // startForeground soon after, or the system stops it.
                                    startForegroundService(serviceIntent);
                                } else {
                                    startService(serviceIntent);
                                }
                            }
                        });
                    } else {
                        Intent serviceIntent = new Intent(getApplicationContext(), GPSService.class);
                        stopService(serviceIntent);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 10 is the request code used by permissionChecking. The stored action runs whatever the
        // user answered, because grantResults is not read. The location methods it may call return
        // early when both location permissions are missing.
        if (code == 10) {
            if (gpsrunnable != null) {
                runOnUiThread(gpsrunnable);
                gpsrunnable = null;
            }
        }

        super.onRequestPermissionsResult(code, permissions, grantResults);
    }

    @Override
    public void permissionChecking(Runnable run) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The action runs at once only when both fine and coarse location are granted. If
            // either is missing, both are requested and the action waits for the result.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(run);

            } else {
                // Only one action can wait: a second call made before the answer arrives replaces
                // the first.
                gpsrunnable = run;
                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                };
                requestPermissions(permissions, 10);
            }

        } else {
            // Below 6.0 the permissions were granted at install time.
            runOnUiThread(run);
        }
    }


    @Override
    public void openGPSTrackingList(List<GPSTrack> list) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // trainfrag is hidden, not removed, so popping this entry shows it again with its state
        // intact.
        transaction.hide(trainfrag);
        GPSTrackFragment gpt = new GPSTrackFragment();
        gpt.list = list;

        transaction.add(R.id.fragment_container, gpt);
        // Back-stack names are only labels here, since popFragment pops the top entry whatever its
        // name.
        transaction.addToBackStack("class_status");
        transaction.commit();
    }

    /**
     * Synchronized so that the background query in startGPSService and UI callers cannot build two
     * databases at once or close one while the other is opening it.
     */
    @Override
    public synchronized AppDatabase fetchDatabase() {
        // The file name depends on the current permit. For example, permit "K1" gives
        // "DATABASE_K1", and a null permit gives "DATABASE_null". Changing the permit therefore
        // switches databases, and the one of the earlier permit is closed.
        String name = "DATABASE_" + getPermit();
        if (appDatabase == null || !name.equals(appDatabase.getOpenHelper().getDatabaseName())) {
            if (appDatabase != null) appDatabase.close();
            // When the schema version changes without a migration, Room drops and recreates the
            // tables, so the stored rows are lost.
            appDatabase = Room.databaseBuilder(this, AppDatabase.class, name).fallbackToDestructiveMigration().build();
        }
        return appDatabase;
    }

    @Override
    public void openClassStatus(String student, String kelas) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(trainfrag);
        StudentClassStatus ft = new StudentClassStatus();
        ft.student = student;
        ft.kelas = kelas;

        transaction.add(R.id.fragment_container, ft);
        transaction.addToBackStack("class_status");
        transaction.commit();
    }

    @Override
    public void doNormalMenu() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes every fragment added to the container and puts the menu there. It adds
        // no back-stack entry, so the back key does not undo it.
        transaction.replace(R.id.fragment_container, menufrag);
        transaction.commit();
    }

    @Override
    public void setProgressMessage(String message) {
        progress.setMessage(message);
    }

    @Override
    public void openProgress(boolean show) {
        // Must be called on a thread with a Looper, normally the UI thread, because the Handler
        // below binds to the calling thread.
        if (show == true) {
            Log.d("Progress", "How many time I am running");
            progress.setCancelable(false);
            progress.show();

            // After 30000 ms (30 s) a dialog still on screen becomes cancelable and a hint
            // appears. The timer is not cancelled on dismiss and only checks isShowing when it
            // fires. For example, showing at 0 s, hiding at 10 s and showing again at 20 s makes
            // the second dialog cancelable at 30 s.
            if (progress.isShowing()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progress.isShowing() == true) {
                                    progress.setCancelable(true);
                                    showMessage("Click outside to close the progress dialog");
                                }
                            }
                        });
                    }
                }, 30000);
            }

        } else {
            progress.dismiss();
            // The message is cleared so the next showing does not reuse old text.
            progress.setMessage(null);
        }
    }

    private void askPermission() {


    }

    private void init() {
        try {

            String companyKey = "YOUR_COMPANY_KEY";
            String sn = "YOUR_SERIAL_NUMBER";
            String pin = "";
            // The serial is trimmed before activation, and the boolean result is the license
            // state. If init throws, the exception is swallowed and licenseActivated keeps its
            // earlier value, which is false on a fresh instance.
            licenseActivated = LicenseEngine.init(this, sn.trim(), companyKey, pin);
            setLicenseActivated();
        } catch (Exception e) {
        }

        // The label is refreshed again here, so it reflects the state even when the try block
        // threw before its own update.
        progress.dismiss();
        setLicenseActivated();


    }

    @Override
    public void openCamera(CameraVerifyCallback cp) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(trainfrag);
        // A new camera screen is built and stored in cm for each call, so openStudentList can
        // later hide it.
        cm = new CameraFragment();
        cm.cameracall = cp;
        transaction.add(R.id.fragment_container, cm);
        transaction.addToBackStack("camera_frag");
        transaction.commit();
    }

    @Override
    public void openMotorCycleList(String kelas, VehicleCallback cb) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        vehicleList = new VehicleListFragment();
        vehicleList.kelas = kelas;
        vehicleList.vp = cb;
        // Only a caller on the motorcycle screen is assumed: motorfrag is hidden whatever the
        // caller is.
        transaction.hide(motorfrag);
        transaction.add(R.id.fragment_container, vehicleList);
        transaction.addToBackStack("vehicle_list");
        transaction.commit();
    }


    @Override
    public void openVehicleList(String kelas, VehicleCallback cb, Fragment fp) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        vehicleList = new VehicleListFragment();
        vehicleList.kelas = kelas;
        vehicleList.vp = cb;


        // A PreferenceFragment caller hides preffrag. Every other caller hides trainfrag.
        if (fp instanceof PreferenceFragment) {
            transaction.hide(preffrag);
        } else {
            transaction.hide(trainfrag);
        }

        transaction.add(R.id.fragment_container, vehicleList);
        transaction.addToBackStack("vehicle_list");
        transaction.commit();
    }

    @Override
    public void openCourseStudentList(Course cs, Fragment fr) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // A CourseFragment caller hides the current course screen. Any other caller is taken to be
        // the course list.
        if (fr instanceof CourseFragment) {
            transaction.hide(coursefrag);
        } else {
            transaction.hide(courselist);
        }

        coursestudentlistfrag = new CourseLogFragment();
        coursestudentlistfrag.mt = cs;
        transaction.add(R.id.fragment_container, coursestudentlistfrag);
        transaction.addToBackStack("course_frag");

        transaction.commit();
    }


    @Override
    public void openCourse(Course cs) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(courselist);
        // The new course screen is stored in coursefrag, so openFingerPrint and
        // openCourseStudentList hide this instance.
        coursefrag = new CourseFragment();
        coursefrag.setActiveCourse(cs);
        transaction.add(R.id.fragment_container, coursefrag);
        transaction.addToBackStack("course_frag");
        transaction.commit();
    }

    @Override
    public String getServerBaseUrl() {
        SharedPreferences newsp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean toggle_server = newsp.getBoolean("toggle_server", false);
        // A custom server is used only when the toggle is on and a value is stored. With the
        // toggle off, or with no "custom_server" key, the address comes from the string resource.
        if (toggle_server) {
            String custom_server = newsp.getString("custom_server", null);
            if (custom_server != null) {
                return custom_server;
            }
        }
        return getResources().getString(R.string.server_url);
    }

    @Override
    public String getLoginBaseServerUrl() {
        // Login always uses the resource address and ignores the custom server setting.
        return getResources().getString(R.string.server_url);
    }

    @Override
    public String getPermit() {

        String institut = null;
        SharedPreferences newsp = PreferenceManager.getDefaultSharedPreferences(this);
        String newinstitut = newsp.getString("server_key", null);

        // The permit lives under "server_key" in the default preferences. If it is only in this
        // activity's private preferences, it is copied to the default file with a synchronous
        // commit and returned. Later calls then read the default file, and null means neither file
        // holds a permit.
        if (newinstitut == null) {
            SharedPreferences sp2 = getPreferences(MODE_PRIVATE);
            String oldinstitut = sp2.getString("server_key", null);
            if (oldinstitut != null) {
                SharedPreferences.Editor editor = newsp.edit();
                Log.d("This is string", oldinstitut);
                editor.putString("server_key", oldinstitut);
                editor.commit();
                institut = oldinstitut;
            }
        } else {
            institut = newinstitut;
        }

        return institut;
    }

    @Override
    public String getLoginServerUrl() {
        String institut = getPermit();
        // The permit, when present, is added as one path segment. For example, base B with permit
        // "K1" gives B + "/K1", and a null permit gives B alone.
        return getLoginBaseServerUrl() + (institut != null ? "/" + institut : "");
    }

    @Override
    public String getServerUrl() {
        String institut = getPermit();
        // Same composition as the login address, but on the possibly custom base from
        // getServerBaseUrl.
        return getServerBaseUrl() + (institut != null ? "/" + institut : "");
    }

    @Override
    public void updateGPS(GPSCallback gpt) {
        // The request is skipped only when both location permissions are missing; either one on
        // its own is enough to continue.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        locationListener.gps = gpt;

        // Uses the network provider with a 5000 ms and 10 m minimum. MyLocationListener removes
        // itself after the first fix, so the callback receives a single position.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener);
    }

    @Override
    public void getCurrentGPS(GPSCallback gpscallback) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        locationListener.gps = gpscallback;

        // GPS provider (the network one when only coarse location is granted), 100 ms and 10 m.
        // As above, only the first fix is used.
        locationManager.requestLocationUpdates(currentProvider(), 100, 10, locationListener);
    }

    @Override
    public void getCurrentGPS(GPSChecking gps) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // The caller's checker is wrapped in a one-shot callback. The first fix is posted to the
        // server, and the server's answer, not this code, decides validity.
        locationListener.gps = new GPSCallback() {
            @Override
            public void getGPS(double lat, double lng) {
                CheckGPSValidity gp = new CheckGPSValidity();
                gp.lat = lat;
                gp.lng = lng;
                gp.check = gps;
                // Only changes the dialog text; showing the dialog is left to the caller through
                // openProgress.
                setProgressMessage("Verifying User Location Is Within 0.5 KM of Driving School");
                // The fix arrives on the main thread's looper, where the request was made, which
                // meets AsyncTask's rule that execute runs on the UI thread. For example, permit
                // "K1" posts to getServerBaseUrl() + "/K1/gps".
                gp.execute(getServerUrl() + "/gps");
            }
        };

        locationManager.requestLocationUpdates(currentProvider(), 100, 10, locationListener);
    }

    /** The GPS provider needs fine location; with coarse location alone the network one answers. */
    private String currentProvider() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    @Override
    public void openPreference() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(menufrag);
        // A new preference screen replaces preffrag, so openVehicleList and openLogin hide this
        // one. Unlike in onCreate, initialsetup is not set here.
        preffrag = new PreferenceFragment();
        transaction.add(R.id.fragment_container, preffrag);
        transaction.addToBackStack("pref_frag");
        transaction.commit();
    }

    @Override
    public void registerStudent() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // registerfinger is assigned only here, so openPartnerList, which hides it, relies on this
        // screen having been opened first.
        registerfinger = new RegisterFinger();
        transaction.hide(menufrag);
        transaction.add(R.id.fragment_container, registerfinger);
        transaction.addToBackStack("finger_frag");
        transaction.commit();
    }

    @Override
    public void openStudentList(StudentClick st, int mode, Fragment ft) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        studentfrag = new StudentFragment();
        studentfrag.st = st;
        studentfrag.mode = mode;

        // The caller's type selects the screen to hide. Any caller other than FingerPrint or
        // AttendanceFragment is taken to be the camera screen in cm.
        if (ft instanceof FingerPrint) {
            transaction.hide(fingerfrag);
        } else if (ft instanceof AttendanceFragment) {
            transaction.hide(attendancefrag);
        } else {
            transaction.hide(cm);
        }


        transaction.add(R.id.fragment_container, studentfrag);
        transaction.addToBackStack("student_list");
        transaction.commit();
    }

    @Override
    public void registerFinger() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fingerfrag = new FingerPrint();
        transaction.hide(menufrag);
        transaction.add(R.id.fragment_container, fingerfrag);
        transaction.addToBackStack("finger_frag");
        transaction.commit();
    }

    @Override
    public void openTraining(Training tr, Fragment frag) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // A menu caller hides the menu; any other caller is taken to be the training list. The new
        // TrainingFragment is then stored in trainfrag, which the camera, class status and track
        // screens hide.
        if (frag instanceof MenuFragment) {
            transaction.hide(menufrag);
        } else {
            transaction.hide(listfrag);
        }

        trainfrag = new TrainingFragment();
        trainfrag.setTraining(tr);
        transaction.add(R.id.fragment_container, trainfrag);
        transaction.addToBackStack("traing_frag");
        transaction.commit();
    }

    @Override
    public void openLogin(LoginCallback lc, boolean ismanagement, Fragment ft) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        loginfrag = new LoginFragment();


        loginfrag.callback = lc;
        loginfrag.ismanagement = ismanagement;

        // A preference caller hides the preference screen, and every other caller hides the menu.
        if (ft instanceof PreferenceFragment) {
            transaction.hide(preffrag);
        } else {
            transaction.hide(menufrag);
        }

        transaction.add(R.id.fragment_container, loginfrag);
        transaction.addToBackStack("finger_frag");
        transaction.commit();
    }

    @Override
    public void setManagementToken(String token, String expiry) {

        // getPreferences uses this activity's private file, not the default preferences that hold
        // the permit. commit writes synchronously before returning.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("management_token", token);
        editor.putString("management_token_expiry", expiry);

        editor.commit();
    }

    @Override
    public String getManagementToken() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        return sp.getString("management_token", null);
    }

    @Override
    public void openFingerPrintWithDefault(FingerPrintConfig config, CallbackAPI cp, Fragment fr) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fingerfrag = new FingerPrint();

        // With a null config the FingerPrint screen keeps its own default.
        if (config != null) {
            fingerfrag.config = config;
        }

        fingerfrag.setCallback(cp);

        // Each known caller type hides its own stored screen. A caller of any other type hides
        // nothing, and the fingerprint screen is added over whatever is showing.
        if (fr instanceof MenuFragment) {
            transaction.hide(menufrag);
        } else if (fr instanceof TrainingFragment) {
            transaction.hide(trainfrag);
        } else if (fr instanceof CourseFragment) {
            transaction.hide(coursefrag);
        } else if (fr instanceof MotorCycleFragment) {
            transaction.hide(motorfrag);
        } else if (fr instanceof RegisterFinger) {
            transaction.hide(registerfinger);
        } else if (fr instanceof AttendanceFragment) {
            transaction.hide(attendancefrag);
        }

        transaction.add(R.id.fragment_container, fingerfrag);
        transaction.addToBackStack("finger_frag");
        transaction.commit();
    }

    @Override
    public void openFingerPrint(CallbackAPI cp) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        fingerfrag = new FingerPrint();
        fingerfrag.setCallback(cp);
        // Only a course-screen caller is assumed here: coursefrag is always hidden.
        transaction.hide(coursefrag);
        transaction.add(R.id.fragment_container, fingerfrag);
        transaction.addToBackStack("finger_frag");
        transaction.commit();
    }

    @Override
    public void openList() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A new list is built and stored for each call, so openTraining's default branch hides the
        // list currently on display.
        listfrag = new TrainingListFragment();
        transaction.hide(menufrag);
        transaction.add(R.id.fragment_container, listfrag);
        transaction.addToBackStack("list_frag");
        transaction.commit();
    }

    @Override
    public void openMotorcycleTrainingList() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        motorlistfrag = new MotorcycleListFragment();
        transaction.hide(menufrag);
        transaction.add(R.id.fragment_container, motorlistfrag);
        transaction.addToBackStack("motor_list");
        transaction.commit();
    }

    @Override
    public void openMotorCycleStudentTrainingList(MotorcycleTraining mt, Fragment fr) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        motorcyclestudentlist = new MotorCycleStudentListFragment();
        motorcyclestudentlist.mt = mt;

        // A motorcycle-screen caller hides motorfrag; any other caller is taken to be the
        // motorcycle list.
        if (fr instanceof MotorCycleFragment) {
            transaction.hide(motorfrag);
        } else {
            transaction.hide(motorlistfrag);
        }

        transaction.add(R.id.fragment_container, motorcyclestudentlist);
        transaction.addToBackStack("motor_student_list");
        transaction.commit();
    }

    @Override
    public void openMotorcycleTraining(MotorcycleTraining mt, Fragment ft) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        motorfrag = new MotorCycleFragment();
        motorfrag.mt = mt;

        // A caller that is neither the menu nor the motorcycle list hides nothing.
        if (ft instanceof MenuFragment) {
            transaction.hide(menufrag);
        } else if (ft instanceof MotorcycleListFragment) {
            transaction.hide(motorlistfrag);
        }

        transaction.add(R.id.fragment_container, motorfrag);
        transaction.addToBackStack("motor");
        transaction.commit();
    }

    @Override
    public void openTrainingList() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        listfrag = new TrainingListFragment();
        transaction.hide(menufrag);
        transaction.add(R.id.fragment_container, listfrag);
        transaction.addToBackStack("train_list_frag");
        transaction.commit();
    }

    @Override
    public void openPartnerList(PartnerClick partnerClick){
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        partnerFragment = new PartnerListFragment();
        partnerFragment.partnerClicked = partnerClick;
        transaction.hide(registerfinger);

        transaction.add(R.id.fragment_container, partnerFragment);
        transaction.addToBackStack("train_list_frag");
        transaction.commit();
    }


    @Override
    public void openCourseList() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        courselist = new CourseListFragment();
        transaction.hide(menufrag);
        transaction.add(R.id.fragment_container, courselist);
        transaction.addToBackStack("list_frag");
        transaction.commit();
    }

    @Override
    public void openAttendance() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        attendancefrag = new AttendanceFragment();
        transaction.hide(menufrag);
        transaction.add(R.id.fragment_container, attendancefrag);
        transaction.addToBackStack("attendance_frag");
        transaction.commit();

    }

    @Override
    public void popFragment() {
        // popBackStack runs asynchronously. It undoes the top transaction, removing the added
        // screen and showing the one that was hidden.
        getSupportFragmentManager().popBackStack();
    }

    private void setConnectedStatus() {
        TextView thumb = (TextView) findViewById(R.id.thumbconnection);
        TextView card = (TextView) findViewById(R.id.cardconnection);

        // Reflects the two flags last set by the USB status handler.
        card.setText(cardConnection == true ? "Card: Connected" : "Card: Derping");
        thumb.setText(thumbConnection == true ? "Thumb: Connected" : "Thumb: Derping");


    }

    private void setLicenseActivated() {
        // Requires the layout from setContentView, which is why onCreate calls init after it.
        TextView title = (TextView) findViewById(R.id.license);
        title.setText(licenseActivated ? "Valid License" : "Not Activated");
    }

    private void setConnectHandlers() {
        try {
            if (genericEventHandler == null) {
                this.genericEventHandler = new GenericUSB_Transmission(this);
            }

            genericEventHandler.setUsbEventHandler(new IUsbEvent() {
                @Override
                public void onUsbConnStatus(String device) {
                    try {

                        // An empty status string is ignored and the flags keep their values.
                        if (device.compareTo("") == 0) {
                            return;
                        }
                        // The status is a JSON object with "smartcard" and "fingerprint" entries.
                        // Comparing their text with "true" accepts both a JSON boolean and the
                        // string. For example, {"smartcard":true,"fingerprint":false} sets card
                        // connected and thumb not. A missing key throws, the exception is
                        // swallowed and the flags are left as they were.
                        JSONObject jObj = new JSONObject(device);
                        cardConnection = jObj.get("smartcard").toString().contentEquals("true");
                        thumbConnection = jObj.get("fingerprint").toString().contentEquals("true");
                        setConnectedStatus();

                    } catch (Exception e) {
                        // Do Nothing
                    }
                }
            });
        } catch (Exception e) {
        }
    }


    void usbEventHandler(boolean state) {
        try {
            if (genericEventHandler == null) {
                this.genericEventHandler = new GenericUSB_Transmission(this);
            }
            // true starts listening for USB attach and detach events, and false stops listening.
            // Failures are swallowed.
            if (state) {
                genericEventHandler.hookUsbDetectionEvent();
            } else {
                genericEventHandler.unhookUsbDetectionEvent();
            }
        } catch (Exception e) {
            //Do Nothing
        }
    }


    private void readCard(String type) {
        // The type argument is compared with the literal "student" to choose the record. The
        // chosen record is replaced by an empty one and shown before the read starts.
        if (type == "student") {
            student = new ThumbprintVerification();
        } else {
            lecturer = new ThumbprintVerification();
        }

        setUI(type == "student" ? student : lecturer, type);


        cworkerthread = new CustomWorkerThread("read_card");

        try {
            genericUSBObj = new GenericUSB_Transmission(this);
        } catch (Exception e) {
            //Do Nothing
        }

        Runnable task;

        task = new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread. When no reader is enumerated, the thrown exception
                // reaches the catch below and is shown as a message. The finally block dismisses
                // the progress dialog on every path, including the early return for denied
                // permission.
                try {
                    genericUSBObj.askForPermission();
                    List<UsbDeviceContainer> readerList = genericUSBObj.enumReaders(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE);


                    if (readerList.size() > 0) {
                        showMessage("Success>> total devices>>" + readerList.size());
                    } else {
                        throw new Exception("Failed. No Connected Readers.");
                    }


                    boolean success = genericUSBObj.checkPermissionStatus();
                    if (!success) {
                        showMessage("Permission Denied!");
                        return;
                    }

                    // Enumeration uses the fingerprint or capture filter, but the device opened
                    // here is the smart card, driven through the CCID driver.
                    success = genericUSBObj.openDevice(DEVICE_FILTER.SMARTCARD);

                    if (success == true) {
                        Device device = new Device(new CCID_Driver(), genericUSBObj);
                        Smartcard smartcard = new Smartcard(device);
                        smartcard.cardConnect();
                        smartcard.cardConnect();



                        MyKad myKad = new MyKad(smartcard);
                        myKad.selectJPN();

                        // One request for each record kind: demographic data, photo, fingerprint
                        // and address. readJPN returns the list, which Extractor turns into one
                        // container.
                        List<RequestContainer> requestList = new ArrayList<RequestContainer>();

                        RequestContainer requestObj = new RequestContainer();
                        requestObj.type = REQUEST_TYPE.DEMOGRAPHIC;
                        requestList.add(requestObj);


                        requestObj = new RequestContainer();
                        requestObj.type = REQUEST_TYPE.PHOTO;
                        requestList.add(requestObj);

                        requestObj = new RequestContainer();
                        requestObj.type = REQUEST_TYPE.FINGERRPRINT;
                        requestList.add(requestObj);


                        requestObj = new RequestContainer();
                        requestObj.type = REQUEST_TYPE.ADDRESS;
                        requestList.add(requestObj);


                        requestList = myKad.readJPN(requestList);

                        jpnObj = Extractor.extractJpnData(requestList);

                        // Only the id number and the two thumb templates are copied into the
                        // record; checkFingerPrint later verifies live fingers against those
                        // templates.
                        if (type == "student") {
                            student.icno = jpnObj.idNumber;
                            student.thumb1 = jpnObj.thumb1;
                            student.thumb2 = jpnObj.thumb2;
                        } else {
                            lecturer.icno = jpnObj.idNumber;
                            lecturer.thumb1 = jpnObj.thumb1;
                            lecturer.thumb2 = jpnObj.thumb2;
                        }

                        setUI(type == "student" ? student : lecturer, type);

                    } else {

                        showMessage("Failed to read");

                    }


                } catch (Exception ex) {
                    showMessage("In Kad Read" + ex.toString());
                } finally {
                    progress.dismiss();
                }
            }
        };

        // Both card read and fingerprint check start the thread, then prepare its handler, then
        // post the task, in that order.
        cworkerthread.start();

        cworkerthread.prepareHandler();

        cworkerthread.postTask(task);

    }

    private void checkFingerPrint(String type) {

        cworkerthread = new CustomWorkerThread("verify_finger");

        ThumbprintVerification thumb;

        if (type == "student") {
            thumb = student;
        } else {
            thumb = lecturer;
        }

        // The record is marked invalid before the check, so a failed or aborted check leaves it
        // invalid.
        thumb.valid = false;

        try {
            genericUSBObj = new GenericUSB_Transmission(this);
        } catch (Exception e) {
            //Do Nothing
        }

        // thumb is assigned in two branches, so it is not effectively final; this final copy lets
        // the anonymous task capture it.
        final ThumbprintVerification verification = thumb;

        Runnable task;
        task = new Runnable() {
            @Override
            public void run() {
                try {
                    genericUSBObj.askForPermission();
                    List<UsbDeviceContainer> readerList = genericUSBObj.enumReaders(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE);


                    if (readerList.size() > 0) {
                        showMessage("Success>> total devices>>" + readerList.size());
                    } else {
                        throw new Exception("Failed. No Connected Readers.");
                    }


                    boolean success = genericUSBObj.checkPermissionStatus();
                    if (!success) {
                        showMessage("Permission Denied!");
                        return;
                    }

                    // The fingerprint device is opened through the Morpho driver and compared
                    // against the templates taken from the card.
                    success = genericUSBObj.openDevice(DEVICE_FILTER.FINGERPRINT_OR_CAPTURE_DEVICE);

                    if (success == true) {
                        Device device = new Device(new Morpho_Driver(), genericUSBObj);
                        Fingerprint fingerprint = new Fingerprint(device);

                        List<byte[]> templates = new ArrayList<byte[]>();

                        // Each template that is present is added. A record that was never read
                        // holds none, and then the check only shows "No finger print" and leaves
                        // the screen unchanged.
                        if (verification.thumb1 != null) {
                            templates.add(verification.thumb1);
                            showMessage("In Thumprint Read" + verification.thumb1.toString());
                        }

                        if (verification.thumb2 != null) {
                            templates.add(verification.thumb2);
                            showMessage("In Thumprint Read" + verification.thumb2.toString());
                        }

                        if (templates != null && templates.size() > 0) {
                            showMessage("In Thumprint Read" + templates.size());

                            try {

                                // A verification that throws counts as not valid, and the screen
                                // is still updated with that result.
                                VerifyResultsContainer fpStatus = fingerprint.verifyFingerprintWithScore(templates);

                                showMessage("IC Data" + fpStatus.status.toString());
                                verification.valid = fpStatus.status.toString() == "MATCHED";


                            } catch (Exception ex2) {
                                showMessage("Unable to read" + templates.toString());
                                verification.valid = false;
                            }

                            setUI(verification, type);
                        } else {
                            showMessage("No finger print");
                        }


                    } else {

                        showMessage("Failed to read");

                    }


                } catch (Exception ex) {
                    showMessage("In Thumbprint Read" + ex.toString());
                } finally {
                    progress.dismiss();
                }
            }
        };

        cworkerthread.start();

        cworkerthread.prepareHandler();

        cworkerthread.postTask(task);

    }


    @Override
    public void showMessage(String msg) {
        // The application context is used, so the toast does not depend on the activity's
        // lifetime.
        Toast toast = Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT);
        toast.show();
    }


    private void checkSend() {
    }


    private void setUI(ThumbprintVerification tb, String type) {
        // Selects the student or the lecturer view set by comparing type with the literal
        // "student".
        TextView card = (TextView) findViewById((type == "student" ? R.id.studentname : R.id.lecturername));
        Button bt = (Button) findViewById(type == "student" ? R.id.verifystudent : R.id.verifylecturer);
        TextView validity = (TextView) findViewById((type == "student" ? R.id.studentvalid : R.id.lecturervalid));

        // Until an id number has been read, the label shows "None" and the verify button stays
        // disabled. For example, right after readCard resets a record, the screen shows "None", a
        // disabled button and "Not Valid".
        card.setText(tb.icno == null ? "None" : tb.icno);
        bt.setEnabled(tb.icno != null);

        validity.setText(tb.valid ? "Valid" : "Not Valid");
    }

    /**
     * One-shot listener: it passes the first fix to its callback, then unregisters itself.
     */
    private class MyLocationListener implements LocationListener {

        public GPSCallback gps = null;

        @Override
        public void onLocationChanged(Location loc) {
            // A listener without a callback still geocodes and unregisters, but reports nothing.
            if (gps != null) {
                Log.d("Lat:", (loc.getLatitude()) + "");
                Log.d("Lng:", (loc.getLongitude()) + "");
                gps.getGPS(loc.getLatitude(), loc.getLongitude());
            }
            // The reverse lookup asks for at most one address and blocks the thread that delivers
            // the fix. Its result is only printed, and an IOException is printed and ignored.
            Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
            List<Address> addresses;
            try {
                addresses = gcd.getFromLocation(loc.getLatitude(), loc
                        .getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    System.out.println(addresses.get(0).getLocality());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Removing itself here is what limits every request made in this class to a single
            // fix.
            locationManager.removeUpdates(this);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Posts one position to the URL passed to execute and reports the server's verdict to check on
     * the UI thread. The result is delivered from doInBackground, so the String result is always
     * null.
     */
    class CheckGPSValidity extends AsyncTask<String, String, String> {

        public double lat;
        public double lng;
        public GPSChecking check;

        @Override
        protected String doInBackground(String... path) {

            boolean isvalid = false;

            try {
                URL url;

                final String fullurl = path[0];

                url = new URL(fullurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                JSONObject payload = new JSONObject();
                try {
                    // org.json rejects NaN and infinite values with JSONException. Such a
                    // coordinate is left out of the body and the request is still sent.
                    payload.put("lat", this.lat);
                    payload.put("lng", this.lng);


                } catch (JSONException e) {
                }
                // Asking for the output stream already opens the connection, so the connect call
                // after the write has no further effect.
                OutputStream os = conn.getOutputStream();
                os.write(payload.toString().getBytes("UTF-8"));
                conn.connect();
                os.close();


                // getInputStream throws IOException for HTTP error statuses. That lands in the
                // catch below, and the position is reported as not valid.
                InputStream inputStream = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String bff;
                // readLine drops line breaks, so a multi-line JSON body is joined into a single
                // string before parsing.
                while ((bff = br.readLine()) != null) {
                    sb.append(bff);
                }
                Log.d("DIIMS", sb.toString());

                JSONObject jobj = null;
                try {
                    // An unparsable body leaves jobj null, and the position is reported as not
                    // valid.
                    jobj = new JSONObject(sb.toString());
                } catch (JSONException je) {

                }

                if (jobj != null) {
                    // An "error" key makes the result invalid and shows its text. Otherwise the
                    // presence of a "valid" key makes it valid, and its value is not read. A body
                    // with neither key stays invalid.
                    if (jobj.has("error")) {
                        isvalid = false;

                        try {

                            final String iserror = jobj.getString("error");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage(iserror);
                                }
                            });

                        } catch (Exception ex) {
                            //Do Nothing
                        }

                    } else if (jobj.has("valid")) {
                        isvalid = true;
                    }
                }

            } catch (MalformedURLException me) {
                // MalformedURLException extends IOException, so it has to be caught first. Both
                // are only logged, and the result stays invalid.
                Log.d("DIIMS", String.valueOf(me.getMessage()));
            } catch (IOException ioe) {
                Log.d("DIIMS", String.valueOf(ioe.getMessage()));
            }
            // Copied to a final local for the UI-thread runnable. This report runs on every path
            // that reaches it, including after a logged IOException, and it carries the original
            // coordinates back to the caller.
            final boolean finalvalid = isvalid;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GPSValidity gp = new GPSValidity();
                    gp.valid = finalvalid;
                    gp.lat = lat;
                    gp.lng = lng;
                    check.validGPS(gp);
                }
            });
            return null;
        }
    }
}
