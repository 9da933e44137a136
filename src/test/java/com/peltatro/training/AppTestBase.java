package com.peltatro.training;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's jobs as a user does: the school's server stand-in on server_url's port, the
 * reader stand-in with the default card and finger, and MainActivity under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String PERMIT = "KPP123";
    static final String STUDENT = "850721145523", TRAINER = "750312105111", LECTURER = "800808085222";
    static final double SCHOOL_LAT = 3.0738, SCHOOL_LNG = 101.5183;

    SchoolServer server;
    /** When set, every wait also gives this location fix, as a device at that place would. */
    double[] here;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** What the app's background threads threw; on a device each of these ends the app. */
    final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        server = new SchoolServer(8089, new File("stubs/server/seed.json"));
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        System.clearProperty("reader.card");
        System.clearProperty("reader.finger");
        System.clearProperty("reader.unplugged");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        Thread.sleep(100);
        assertEquals("what the background threads threw", "[]", crashes.toString());
    }

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    void storePermit() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("server_key", PERMIT).commit();
    }

    void grantLocation() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        idle();
        return activity;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background work and the UI thread run until the condition holds. */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (here != null) {
                fix(here[0], here[1]);
            }
            idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (RuntimeException ignored) {
                // the screen is still being built
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The screen on top: the last fragment that is added and not hidden. */
    Fragment top() {
        Fragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden() && f.getView() != null) {
                shown = f;
            }
        }
        return shown;
    }

    <T extends Fragment> T waitForScreen(final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(top()));
        return type.cast(top());
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    void type(int id, String text) {
        view(id).requestFocus();
        shadowOf(activity).setCurrentFocus(view(id));
        ((EditText) view(id)).setText(text);
        idle();
    }

    /** Types the text and presses the keyboard's search key. */
    void search(int id, String text) {
        type(id, text);
        ((EditText) view(id)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits for the list to hold a row with the text, then taps it (or the row holding it). */
    void clickRow(int listId, final String text) throws Exception {
        final RecyclerView list = (RecyclerView) view(listId);
        waitFor("a row with " + text, () -> row(list, text) != null);
        View hit = row(list, text);
        hit.performClick();
        idle();
    }

    int rows(int listId) {
        RecyclerView.Adapter adapter = ((RecyclerView) view(listId)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return found.get(0).hasOnClickListeners() ? found.get(0) : list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the app's queued background tasks have run. */
    void backgroundDone() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.execute(done::countDown);
        done.await();
    }

    /** A step of a test that may wait. */
    interface Step {
        void run() throws Exception;
    }

    /** Holds the server's answers while the request starts and its screen is left. */
    void leaveWhileTheAnswerIsHeld(Step request) throws Exception {
        synchronized (server) {
            request.run();
            activity.popFragment();
            idle();
        }
        backgroundDone();
    }

    /**
     * Opens a list while the server holds its answer and types a search, whose fetch then waits
     * behind the first; the search field asks a second after the last key.
     */
    void searchWhileTheListLoads(Step open, String text) throws Exception {
        synchronized (server) {
            open.run();
            type(R.id.search, text);
            Thread.sleep(1300);
            idle();
        }
        backgroundDone();
        idle();
    }

    /** Verifies the finger with the server gone, so the request that follows fails. */
    void verifyWithTheServerDown(String finger) throws Exception {
        waitFor("the thumb to be readable", () -> top() instanceof FingerPrint && view(R.id.read_thumb).isEnabled());
        server.stop();
        placeFinger(finger);
        click(R.id.read_thumb);
    }

    void waitForToastStarting(final String text) throws Exception {
        waitFor("toast " + text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    /** Runs a database read on a worker thread, as the app does. */
    <T> T offMain(Callable<T> work) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(work);
        new Thread(task).start();
        return task.get();
    }

    void atSchool() {
        grantLocation();
        here = new double[]{SCHOOL_LAT, SCHOOL_LNG};
    }

    void placeFinger(String file) {
        System.setProperty("reader.finger", "stubs/reader/" + file);
    }

    /** The identity step: find the person with the search, then verify the finger on the sensor. */
    void identifyBySearch(String search, String name, String finger) throws Exception {
        pickBySearch(search, name);
        verifyFinger(finger);
    }

    void pickBySearch(String search, String name) throws Exception {
        waitForScreen(FingerPrint.class);
        click(R.id.list_search);
        waitForScreen(StudentFragment.class);
        search(R.id.user_search, search);
        clickRow(R.id.list, name);
    }

    /** The identity step: read the MyKad in the reader, then verify the finger on the sensor. */
    void identifyByCard(String finger) throws Exception {
        waitForScreen(FingerPrint.class);
        click(R.id.read_card);
        verifyFinger(finger);
    }

    void verifyFinger(String finger) throws Exception {
        waitFor("the thumb to be readable", () -> top() instanceof FingerPrint && view(R.id.read_thumb).isEnabled());
        placeFinger(finger);
        click(R.id.read_thumb);
    }

    /** Gives the one location fix that the app asks the platform for. */
    void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        Location network = new Location(location);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).simulateLocation(network);
        idle();
    }
}
