package com.peltatro.training;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import com.peltatro.training.database.GPSTrack;
import com.peltatro.training.services.GPSService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Car trainings: the identity step, start, list, end, class status and the GPS track. */
public class CarTrainingTest extends AppTestBase {

    static final String TRAINER_NAME = "RAJ KUMAR A/L SUBRAMANIAM";

    JSONObject lastTraining() throws Exception {
        JSONArray all = server.db.getJSONArray("trainings");
        return all.getJSONObject(all.length() - 1);
    }

    /** Menu tile, class D, the picked car, then trainer and student through the identity step. */
    TrainingFragment startTraining(int tile) throws Exception {
        click(tile);
        TrainingFragment training = waitForScreen(TrainingFragment.class);
        click(R.id.D);
        click(R.id.select_vehicle);
        waitForScreen(VehicleListFragment.class);
        clickRow(R.id.list, "WXY1234");
        waitFor("the plate", () -> top() instanceof TrainingFragment && text(R.id.platno).equals("WXY1234"));
        click(R.id.lecturer_fingerprint);
        identifyBySearch("raj", TRAINER_NAME, "finger-trainer.hex");
        waitFor("the trainer", () -> top() == training && text(R.id.lecturer_name).equals(TRAINER));
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitFor("the start", () -> top() == training && !text(R.id.train_start).isEmpty());
        return training;
    }

    /** A KPP02 training of the class, with the plate typed and searched. */
    TrainingFragment newTraining(int classId, String plate) throws Exception {
        click(R.id.kpp02);
        TrainingFragment training = waitForScreen(TrainingFragment.class);
        click(classId);
        search(R.id.vehicle_list, plate);
        waitForToast(plate + " is valid");
        return training;
    }

    @Test
    public void startsATrainingAfterBothAreVerified() throws Exception {
        storePermit();
        atSchool();
        launch();
        startTraining(R.id.kpp02);
        JSONObject t = lastTraining();
        assertEquals(t.getString("MULA"), text(R.id.train_start));
        assertEquals(t.getString("TARIKH"), text(R.id.train_date));
        assertEquals(STUDENT, t.getString("NOKP"));
        assertEquals(TRAINER, t.getString("NOJL"));
        assertEquals("WXY1234", t.getString("NOPLAT"));
        assertEquals(1, t.getInt("PERINGKAT"));
    }

    @Test
    public void trackingAsksForLocationFirst() throws Exception {
        storePermit();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("gps_track", true).commit();
        launch();
        newTraining(R.id.D, "WXY1234");
        click(R.id.lecturer_fingerprint);
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitForToast("GPS permission wasn't granted. Unable to activate gps tracking");
    }

    JSONObject vehicle(String plate) throws Exception {
        JSONArray all = server.db.getJSONArray("vehicles");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("NOPLAT").equals(plate)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void aStartThatFailsEndsTheWait() throws Exception {
        storePermit();
        atSchool();
        launch();
        TrainingFragment training = newTraining(R.id.D, "WXY1234");
        click(R.id.lecturer_fingerprint);
        identifyBySearch("raj", TRAINER_NAME, "finger-trainer.hex");
        waitFor("the trainer", () -> top() == training && text(R.id.lecturer_name).equals(TRAINER));
        click(R.id.student_fingerprint);
        waitForScreen(FingerPrint.class);
        vehicle("WXY1234").put("KELAS", "B");
        identifyByCard("finger.hex");
        waitForToast("Kenderaan WXY1234 bukan kelas D");
        assertFalse(activity.progress.isShowing());
    }

    @Test
    public void checksThatFailSaySo() throws Exception {
        storePermit();
        launch();
        newTraining(R.id.D, "WXY1234");
        click(R.id.lecturer_fingerprint);
        pickBySearch("raj", TRAINER_NAME);
        verifyWithTheServerDown("finger-trainer.hex");
        waitForToastStarting("java.net.ConnectException");
        assertFalse(activity.progress.isShowing());

        activity.popFragment();
        waitForScreen(TrainingFragment.class);
        click(R.id.student_fingerprint);
        waitForToastStarting("Error:java.net.ConnectException");
        assertFalse(activity.progress.isShowing());
    }

    @Test
    public void leavingWhileAListLoadsIsSafe() throws Exception {
        storePermit();
        atSchool();
        launch();
        leaveWhileTheAnswerIsHeld(() -> click(R.id.train_list));
        startTraining(R.id.kpp02);
        leaveWhileTheAnswerIsHeld(() -> click(R.id.viewstatus));
    }

    @Test
    public void theTrainerNeedsAClassFirst() throws Exception {
        storePermit();
        launch();
        click(R.id.kpp03);
        waitForScreen(TrainingFragment.class);
        click(R.id.lecturer_fingerprint);
        waitForToast("Kelas tidak dipilih");
    }

    @Test
    public void aFingerThatDoesNotMatchIsNotValid() throws Exception {
        storePermit();
        launch();
        TrainingFragment training = newTraining(R.id.D, "WXY1234");
        click(R.id.student_fingerprint);
        identifyByCard("finger-other.hex");
        waitForToast("Invalid thumbprint verification");
        assertFalse(training.student_verify.valid);
    }

    @Test
    public void anEmptySearchAsksNothing() throws Exception {
        storePermit();
        launch();
        activity.openFingerPrintWithDefault(new FingerPrintConfig(), null, null);
        waitForScreen(FingerPrint.class);
        click(R.id.list_search);
        waitForScreen(StudentFragment.class);
        search(R.id.user_search, "");
        assertFalse(activity.progress.isShowing());
        assertEquals(0, rows(R.id.list));
    }

    @Test
    public void aTrainerAwayFromTheSchoolIsRefused() throws Exception {
        storePermit();
        grantLocation();
        here = new double[]{SCHOOL_LAT + 0.05, SCHOOL_LNG};
        launch();
        TrainingFragment training = newTraining(R.id.DA, "WXY5678");
        click(R.id.lecturer_fingerprint);
        identifyBySearch("raj", TRAINER_NAME, "finger-trainer.hex");
        waitForToastStarting("Lokasi");
        assertNull(training.train.trainer);
    }

    @Test
    public void listsAndSearchesTrainings() throws Exception {
        storePermit();
        launch();
        click(R.id.train_list);
        waitForScreen(TrainingListFragment.class);
        waitFor("the trainings", () -> rows(R.id.list) == 1);
        type(R.id.search, "tiada sesiapa");
        waitFor("an empty list", () -> rows(R.id.list) == 0);
        type(R.id.search, "siti");
        clickRow(R.id.list, "SITI NURHALIZA BINTI OMAR");
        TrainingFragment opened = waitForScreen(TrainingFragment.class);
        assertEquals("900", opened.train.id);
    }

    @Test
    public void endsAQtiTrainingWithItsResult() throws Exception {
        storePermit();
        atSchool();
        launch();
        startTraining(R.id.qti);
        click(R.id.lecturer_fingerprint);
        waitForToast("Keputusan ujian QTI tidak dipilih");

        click(R.id.result_pass);
        click(R.id.lecturer_fingerprint);
        verifyFinger("finger-trainer.hex");
        waitFor("the trainer", () -> top() instanceof TrainingFragment);
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitFor("the end", () -> top() instanceof TrainingFragment && !text(R.id.train_end).isEmpty());
        assertEquals("L", lastTraining().getString("KEP"));
        assertEquals(lastTraining().getString("TAMAT"), text(R.id.train_end));
    }

    @Test
    public void showsAStudentsClassStatus() throws Exception {
        storePermit();
        atSchool();
        launch();
        startTraining(R.id.kpp02);
        click(R.id.viewstatus);
        waitForScreen(StudentClassStatus.class);
        waitFor("the KPP02 trainings", () -> rows(R.id.kpp02list) == 1);
        assertEquals("AHMAD BIN ABDULLAH", text(R.id.name));
    }

    @Test
    public void tracksAStartedTrainingUntilItEnds() throws Exception {
        storePermit();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("gps_track", true).commit();
        atSchool();
        launch();
        TrainingFragment training = startTraining(R.id.kpp02);
        waitFor("the service", () -> {
            Intent started = shadowOf(activity).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(GPSService.class.getName());
        });
        GPSService service = Robolectric.buildService(GPSService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        final String id = training.train.id;
        waitFor("the track on the server", () -> lastTraining().getJSONArray("gps").length() > 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the service again on the next start", () -> shadowOf(activity).getNextStartedService() != null);
        assertEquals(SCHOOL_LAT, lastTraining().getJSONArray("gps").getJSONObject(0).getDouble("lat"), 1e-9);

        training.getView().findViewById(R.id.viewgpstrack).performClick();
        GPSTrackFragment track = waitForScreen(GPSTrackFragment.class);
        assertFalse(track.list.isEmpty());
        assertEquals(id, track.list.get(0).training_id);
        activity.popFragment();
        waitForScreen(TrainingFragment.class);

        click(R.id.lecturer_fingerprint);
        verifyFinger("finger-trainer.hex");
        waitFor("the trainer", () -> top() instanceof TrainingFragment);
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitFor("the end", () -> !text(R.id.train_end).isEmpty());
        waitFor("the track to stop", () -> offMain(() -> activity.fetchDatabase().allDao().getActiveTraining().isEmpty()));
        service.onDestroy();
    }

    @Test
    public void endingSendsThePointsRecordedHere() throws Exception {
        storePermit();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("gps_track", true).commit();
        atSchool();
        launch();
        final String id = startTraining(R.id.kpp02).train.id;
        waitFor("the local track", () -> offMain(() -> activity.fetchDatabase().allDao().getSpecificTraining(id)) != null);
        GPSTrack point = new GPSTrack();
        point.training_id = id;
        point.lat = 3.1;
        point.lng = 101.6;
        point.timestamp = "2026-12-18T01:00:00Z";
        offMain(() -> {
            activity.fetchDatabase().allDao().insertGPS(point);
            return null;
        });
        click(R.id.lecturer_fingerprint);
        verifyFinger("finger-trainer.hex");
        waitFor("the trainer", () -> top() instanceof TrainingFragment);
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitFor("the end", () -> !text(R.id.train_end).isEmpty());
        assertEquals(3.1, lastTraining().getJSONArray("gps").getJSONObject(0).getDouble("lat"), 1e-9);
    }

    @Test
    public void aServiceStartedAgainStoresEachFixOnce() throws Exception {
        storePermit();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("gps_track", true).commit();
        atSchool();
        launch();
        final String id = startTraining(R.id.kpp02).train.id;
        here = null;
        ServiceController<GPSService> service = Robolectric.buildService(GPSService.class).create().startCommand(0, 1).startCommand(0, 2);
        backgroundDone();
        fix(3.2, 101.7);
        backgroundDone();
        assertEquals(1, offMain(() -> activity.fetchDatabase().allDao().getSpecificTrainingGPS(id)).size());
        assertSame(activity.fetchDatabase(), activity.fetchDatabase());
        PendingIntent tap = shadowOf(service.get()).getLastForegroundNotification().contentIntent;
        assertEquals(MainActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(tap).isActivity());
        service.destroy();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        for (LocationListener listener : shadowOf(lm).getLocationUpdateListeners()) {
            assertFalse(listener.getClass().getName().startsWith(GPSService.class.getName()));
        }
    }

    @Test
    public void aWaitForALocationEndsWithTheActivity() throws Exception {
        storePermit();
        grantLocation();
        launch();
        activity.getCurrentGPS((lat, lng) -> fail("no fix came"));
        controller.destroy();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anEndedTrainingShowsTheServersTrack() throws Exception {
        storePermit();
        launch();
        click(R.id.train_list);
        waitForScreen(TrainingListFragment.class);
        clickRow(R.id.list, "SITI NURHALIZA BINTI OMAR");
        TrainingFragment opened = waitForScreen(TrainingFragment.class);
        waitFor("the server's track", () -> opened.completeGPS != null && opened.completeGPS.size() == 2);
        assertEquals(View.VISIBLE, view(R.id.viewgpstrack).getVisibility());
        view(R.id.viewgpstrack).performClick();
        GPSTrackFragment track = waitForScreen(GPSTrackFragment.class);
        List<GPSTrack> points = track.list;
        assertEquals(2, points.size());
        assertEquals("2026-12-16T00:02:00Z", points.get(1).timestamp);
    }
}
