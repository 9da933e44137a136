/*
 * Runs as a foreground service that, while the local Room database reports an active training,
 * listens for GPS fixes, stores each fix against every active training and posts it, with that
 * training's stored track, to a server. onStartCommand opens the database named after the stored
 * key, shows the notification and calls setDatabase, which checks for active trainings on a
 * background thread and either registers the location listener or stops the service. Each fix
 * repeats that check, inserts rows and queues one HTTP POST per training. Database work
 * synchronizes on the object returned by allDao(), while listener registration and onDestroy share
 * the service's own lock and the destroyed flag.
 */
package com.peltatro.training.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;

import com.peltatro.training.MainActivity;
import com.peltatro.training.R;
import com.peltatro.training.database.AppDatabase;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSService extends Service {
    /**
     * Room database for the current key; null until the first onStartCommand, so setDatabase and
     * the listener depend on a start command having run.
     */
    AppDatabase app=null;

    /**
     * The single registered listener, replaced by setDatabase and unregistered by stopAllService.
     */
    GPSLocationListener gpsLocationListener;
    /**
     * Set only in onDestroy under the service lock; setDatabase reads it under the same lock so a
     * check that finishes after destruction registers nothing.
     */
    boolean destroyed = false;
    LocationManager lm;
    @Override
    public void onCreate() {
        // Obtained before any start command because setDatabase and stopAllService both use it.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        super.onCreate();
    }

    /**
     * The same binder is returned for every bind and hands in-process clients this service object.
     */
    private final IBinder binder = new LocalBinder();

    public GPSService() {
    }

    /**
     * Returns null when no key is stored; both the database name and getServerUrl derive from this
     * value.
     */
    public String getPermit(){
        return PreferenceManager.getDefaultSharedPreferences(this).getString("server_key", null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String permit = getPermit();
        // The database name depends on the "server_key" preference, so each key gets its own file.
        // With no key stored, string concatenation gives "DATABASE_null". A schema version change
        // drops the data instead of migrating it. Later starts keep the open database unless the
        // key has changed.
        if (app == null || !("DATABASE_"+permit).equals(app.getOpenHelper().getDatabaseName())) {
            if (app != null) app.close();
            app = Room.databaseBuilder(this, AppDatabase.class, "DATABASE_"+permit).fallbackToDestructiveMigration().build();
        }
        setDatabase();
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags; tapping the
        // notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // From Android O a notification must name a channel, so the channel is created first; the
        // older builder takes none.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(this, createChannel())
                    .setContentTitle("DERP")
                    .setContentText("DERP2")
                    .setContentIntent(pendingIntent)
                    .build();
            // The fixed id 202 means repeated start commands replace the same notification rather
            // than adding new ones.
            startForeground(202, notification);
        }else{
            Notification notification = new Notification.Builder(this)
                    .setContentTitle("DERP")
                    .setContentText("DERP2")
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(202, notification);
        }



        // Returns the base Service result, which is START_STICKY unless the app runs in legacy
        // compatibility mode.
        return super.onStartCommand(intent, flags, startId);
    }





    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "gps tracking channel";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel("gps tracking channel", name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return "gps tracking channel";
    }

    public String getServerBaseUrl(){
        return getResources().getString(R.string.server_url);
    }

    public String getServerUrl(){
        String institut = getPermit();
        // With base B and key K the result is B + "/" + K; with no key it is B alone.
        return getServerBaseUrl() + (institut != null ? "/" + institut : "");
    }


    /**
     * Reached from onDestroy and from background threads whenever no training is active; stopSelf
     * ends in onDestroy, which calls this method again.
     */
    public void stopAllService() {
        stopSelf();
        stopForeground(true);
        if (gpsLocationListener != null) {
            lm.removeUpdates(gpsLocationListener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Under the same lock as the registration in setDatabase, so no listener is added later.
        synchronized (this) {
            destroyed = true;
            stopAllService();
        }
        super.onDestroy();
    }

    /**
     * Lets a bound client in the same process get the running service directly.
     */
    public class LocalBinder extends Binder {
        public GPSService getService() {
            return GPSService.this;
        }
    }

    /**
     * Queries run through AsyncTask's shared serial executor because Room rejects queries on the
     * main thread by default.
     */
    public void setDatabase(){
        AsyncTask.execute(new Runnable() {
            @SuppressLint("MissingPermission")
            public void run() {
                // Locking the DAO object keeps this check from interleaving with the per-fix
                // insert loop, which locks the same object.
                synchronized(app.allDao()){
                List<TrainingTrack> active = app.allDao().getActiveTraining();
                if(active.size() > 0) {
                    synchronized (GPSService.this) {
                        if (destroyed) return;
                        // Unregisters the previous listener first, so a second start command does
                        // not leave two listeners each writing every fix.
                        if (gpsLocationListener != null) lm.removeUpdates(gpsLocationListener);
                        gpsLocationListener = new GPSLocationListener();
                        // Fixes come at most every 60000 ms and only after at least 5 m of
                        // movement, delivered on the main looper, which is why onLocationChanged
                        // moves its work to a background task.
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 5.0F, gpsLocationListener, Looper.getMainLooper());
                    }
                } else {
                   // Nothing active, so tracking ends; this path takes no service lock.
                   stopAllService();
                }
                };
            }
        });
    }
    private class GPSLocationListener implements LocationListener{
        public GPSLocationListener(){}


        public void onLocationChanged(Location location) {//stores the new position for every active training and sends it to the server
            Log.d("DIIMS-TRACKING", "Lat: " +location.getLatitude()+ " , Lng:" +location.getLongitude() );
            // Stamps the device's current time in UTC, not the fix's own time; a new formatter per
            // call because SimpleDateFormat is not thread-safe.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String nowAsISO = df.format(new Date());
            // Database access leaves the main thread here, under the same DAO lock as setDatabase.
            AsyncTask.execute(new Runnable() {
                public void run() {
                    synchronized(app.allDao()){

                    List<TrainingTrack> active = app.allDao().getActiveTraining();
                    if(active.size() > 0) {
                        // Every active training gets its own row with identical coordinates and
                        // timestamp; two active trainings give two rows and two POSTs.
                        for(TrainingTrack track: active){
                            GPSTrack gps = new GPSTrack();
                            gps.lat = location.getLatitude();
                            gps.lng = location.getLongitude();
                            gps.timestamp = nowAsISO;
                            gps.training_id = track.training_id;
                            app.allDao().insertGPS(gps);

                            // Read after the insert, so the list already holds the new point and
                            // the training's whole stored track is sent each time.
                            List<GPSTrack>gpslist=app.allDao().getSpecificTrainingGPS(track.training_id);
                            // Queued on the same serial executor, so the POSTs run one at a time
                            // and only after this whole insert loop has finished.
                            AsyncTask.execute(new Runnable() {
                                public void run() {
                                    try {
                                        // Targets the server URL followed by
                                        // /training/<training_id>/tracking.
                                        URL url = new URL(getServerUrl()  + "/training/" + track.training_id + "/tracking");
                                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                                        con.setRequestMethod("POST");
                                        con.setRequestProperty("Content-Type", "application/json");

                                        con.setDoInput(true);
                                        con.setDoOutput(true);
                                        con.setUseCaches(false);

                                        // Body holds lat and lng of this fix plus, when points are
                                        // stored, "gps": each stored point becomes a [lat, lng,
                                        // timestamp] triple.
                                        JSONObject jsonparam = new JSONObject();
                                        try {
                                            jsonparam.put("lat", location.getLatitude());
                                            jsonparam.put("lng", location.getLongitude());

                                            if (gpslist != null && gpslist.size() > 0) {
                                                JSONArray gpsList = new JSONArray();
                                                for (GPSTrack gpstrack : gpslist) {
                                                    JSONArray gpsvalues = new JSONArray();

                                                    gpsvalues.put(gpstrack.lat);
                                                    gpsvalues.put(gpstrack.lng);
                                                    gpsvalues.put(gpstrack.timestamp);
                                                    gpsList.put(gpsvalues);
                                                }
                                                // The array is stored as its string form, so two
                                                // points arrive as one string field holding
                                                // "[[lat1,lng1,\"t1\"],[lat2,lng2,\"t2\"]]", not as
                                                // a nested JSON array.
                                                jsonparam.put("gps", gpsList.toString());
                                            }
                                        } catch (JSONException e) {

                                        }

                                        // Getting the output stream already connects, so the later
                                        // connect() call changes nothing.
                                        OutputStream os = con.getOutputStream();
                                        os.write(jsonparam.toString().getBytes("UTF-8"));
                                        con.connect();

                                        os.close();
                                        // For an HTTP error status this throws an IOException,
                                        // which ends in the log below instead of parsing a body.
                                        InputStream in = con.getInputStream();
                                        InputStreamReader isw = new InputStreamReader(in, "UTF-8");
                                        BufferedReader br = new BufferedReader(isw);
                                        StringBuilder response = new StringBuilder();
                                        String responseLine = null;
                                        while ((responseLine = br.readLine()) != null) {
                                            response.append(responseLine);
                                        }
                                        Log.d("DIIMS", response.toString());

                                        JSONObject responsejson = null;
                                        try {
                                            responsejson =new JSONObject(response.toString());
                                        } catch (JSONException e) {

                                        }
                                        // A response that is not a JSON object ends the task with
                                        // no change.
                                        if(responsejson == null) return;
                                        // A "delete" key sets tracking on this training and saves
                                        // it; this update runs outside the DAO lock, unlike the
                                        // insert loop.
                                        if(responsejson.has("delete"))
                                        {
                                            track.tracking = true;
                                            app.allDao().updateTrainingTrack(track);
                                        }else if(responsejson.has("RECID"))
                                        {

                                        }

                                    } catch (MalformedURLException m) {
                                        // Failures are only logged; the stored points stay in the
                                        // database and go out again inside the next fix's list.
                                        Log.d("DIIMS", String.valueOf(m.getMessage()));
                                    } catch (IOException io) {
                                        Log.d("DIIMS", String.valueOf(io.getMessage()));
                                    }

                                }
                            });
                        }


                    }else{
                        // No active training left, so the service stops and unregisters this
                        // listener.
                        stopAllService();
                    }}
            }});
        }

        /**
         * Status and provider enable or disable events are ignored; the listener stays registered
         * until stopAllService removes it.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
