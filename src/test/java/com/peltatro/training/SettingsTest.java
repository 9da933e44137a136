package com.peltatro.training;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.allafen.ktmykaddroid.LicenseEngine;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** First-run setup, settings behind the login, the school's location and the device ID. */
public class SettingsTest extends AppTestBase {

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    @Test
    public void firstRunSetupStoresPermitAndDefaultCar() throws Exception {
        launch();
        waitForScreen(PreferenceFragment.class);
        click(R.id.saving);
        waitForToast("Please set the initial permit");

        type(R.id.institut, PERMIT);
        click(R.id.saving);
        click(R.id.car_option);
        type(R.id.institut, PERMIT);
        click(R.id.default_car);
        waitForScreen(VehicleListFragment.class);
        clickRow(R.id.list, "WXY5678");
        waitForScreen(PreferenceFragment.class);
        assertEquals("WXY5678", text(R.id.car_value));
        type(R.id.institut, PERMIT);
        click(R.id.saving);
        click(R.id.finish);
        waitForScreen(MenuFragment.class);
        assertEquals(PERMIT, prefs().getString("server_key", null));
        assertTrue(prefs().getBoolean("device_option", false));
        assertEquals("WXY5678", prefs().getString("default_vehicle", null));

        launch();
        waitForScreen(MenuFragment.class);
        assertEquals(View.GONE, view(R.id.motorcycle_layout).getVisibility());
    }

    @Test
    public void aRecreatedActivityShowsOneMenu() throws Exception {
        storePermit();
        launch();
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> !f.isHidden()).count());
        assertTrue(activity.menufrag.isAdded());
    }

    /** First run: the permit saved, then the management login that lecture mode asks for. */
    void fillInTheLectureLogin() throws Exception {
        launch();
        waitForScreen(PreferenceFragment.class);
        type(R.id.institut, PERMIT);
        click(R.id.saving);
        click(R.id.lecture_option);
        waitForScreen(LoginFragment.class);
        type(R.id.username, "pengurus");
        type(R.id.pass, "urus123");
    }

    @Test
    public void leavingTheLoginWhileItRunsIsSafe() throws Exception {
        fillInTheLectureLogin();
        leaveWhileTheAnswerIsHeld(() -> click(R.id.login));
    }

    @Test
    public void setupLectureModeAndCustomServerNeedTheirLogins() throws Exception {
        fillInTheLectureLogin();
        click(R.id.login);
        Button lecture = activity.preffrag.getView().findViewById(R.id.lecture_option);
        int green = context().getColor(R.color.colorGreen);
        waitFor("lecture mode", () -> ((ColorDrawable) lecture.getBackground()).getColor() == green);
        activity.popFragment();
        waitForScreen(PreferenceFragment.class);

        view(R.id.toggle_server).performClick();
        waitForScreen(LoginFragment.class);
        type(R.id.username, "admin");
        type(R.id.pass, "admin123");
        click(R.id.login);
        waitFor("the custom server field", () -> top() instanceof PreferenceFragment && view(R.id.custom_server).isEnabled());
        click(R.id.update_gps);
        waitForToast("Please set the custom server first or toggle to default server");
        type(R.id.custom_server, "http://localhost:8089");
        type(R.id.institut, PERMIT);
        click(R.id.saving);
        click(R.id.finish);
        waitForScreen(MenuFragment.class);
        assertTrue(prefs().getBoolean("lecture_option", false));
        assertTrue(prefs().getBoolean("toggle_server", false));
        assertEquals("http://localhost:8089/" + PERMIT, activity.getServerUrl());
    }

    @Test
    public void settingsSitBehindThePlainLogin() throws Exception {
        storePermit();
        grantLocation();
        launch();
        waitForScreen(MenuFragment.class);
        click(R.id.preference);
        waitForScreen(LoginFragment.class);
        type(R.id.username, "admin");
        type(R.id.pass, "wrong");
        click(R.id.login);
        waitForToast("Nama pengguna atau kata laluan salah");

        type(R.id.pass, "admin123");
        click(R.id.login);
        PreferenceFragment pref = waitForScreen(PreferenceFragment.class);
        assertFalse(pref.initialsetup);
        click(R.id.car_option);
        type(R.id.institut, PERMIT);
        click(R.id.saving);
        waitForToast("Please set the default car");

        view(R.id.gps_track).performClick();
        idle();
        type(R.id.institut, PERMIT);
        click(R.id.default_car);
        clickRow(R.id.list, "WXY1234");
        waitForScreen(PreferenceFragment.class);
        type(R.id.institut, PERMIT);
        click(R.id.saving);
        assertTrue(prefs().getBoolean("gps_track", false));
        assertEquals("WXY1234", prefs().getString("default_vehicle", null));

        activity.popFragment();
        waitForScreen(MenuFragment.class);
        click(R.id.train_list);
        waitForScreen(TrainingListFragment.class);
        waitFor("the car's trainings", () -> rows(R.id.list) == 1);
    }

    @Test
    public void anEmptyCustomServerIsNotSaved() throws Exception {
        storePermit();
        launch();
        activity.openPreference();
        waitForScreen(PreferenceFragment.class);
        view(R.id.toggle_server).performClick();
        type(R.id.institut, PERMIT);
        click(R.id.saving);
        waitForToast("Please set the custom server or toggle to default server");
        assertFalse(prefs().getBoolean("toggle_server", false));
    }

    @Test
    public void updateGpsSavesTheSchoolLocation() throws Exception {
        storePermit();
        grantLocation();
        launch();
        activity.openPreference();
        waitForScreen(PreferenceFragment.class);
        click(R.id.update_gps);
        fix(3.2, 101.7);
        waitForToast("Update successful");
        JSONObject school = server.db.getJSONObject("institutions").getJSONObject(PERMIT);
        assertEquals(3.2, school.getDouble("lat"), 1e-9);
        assertEquals(101.7, school.getDouble("lng"), 1e-9);
    }

    @Test
    public void updateGpsInSetupNeedsASavedPermit() throws Exception {
        launch();
        waitForScreen(PreferenceFragment.class);
        click(R.id.update_gps);
        waitForToast("Please set the permit first");
    }

    @Test
    public void deviceIdIsShownAndCopied() throws Exception {
        storePermit();
        launch();
        activity.openPreference();
        waitForScreen(PreferenceFragment.class);
        String id = LicenseEngine.getDeviceID(activity);
        assertEquals(id, text(R.id.deviceid));
        click(R.id.idcopy);
        waitForToast("Device ID Copied");
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Not Activated", ((android.widget.TextView) activity.findViewById(R.id.license)).getText().toString());
    }
}
