package com.peltatro.training;

import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Lecture courses (KPP01): the list, lecturers, students and attendees. */
public class CourseTest extends AppTestBase {

    CourseFragment openCourse(String location) throws Exception {
        click(R.id.lecture_list);
        waitForScreen(CourseListFragment.class);
        clickRow(R.id.list, location);
        return waitForScreen(CourseFragment.class);
    }

    JSONObject course() throws Exception {
        return server.db.getJSONArray("courses").getJSONObject(0);
    }

    @Test
    public void listsAndSearchesCourses() throws Exception {
        storePermit();
        launch();
        click(R.id.lecture_list);
        waitForScreen(CourseListFragment.class);
        waitFor("both courses", () -> rows(R.id.list) == 2);
        type(R.id.search, "tiada kursus");
        waitFor("an empty list", () -> rows(R.id.list) == 0);
        type(R.id.search, "kuliah 2");
        waitFor("one course", () -> rows(R.id.list) == 1);
        clickRow(R.id.list, "Bilik Kuliah 2");
        CourseFragment course = waitForScreen(CourseFragment.class);
        assertEquals("Bilik Kuliah 2", text(R.id.location));
    }

    @Test
    public void lecturerSignsInAndOut() throws Exception {
        storePermit();
        atSchool();
        launch();
        openCourse("Bilik Kuliah 1");
        click(R.id.lecturer_fingerprint1);
        verifyFinger("finger-lecturer.hex");
        waitForToast("Penceramah berjaya log masuk/log keluar kursus");
        assertFalse(course().isNull("MULA1"));

        waitForScreen(CourseFragment.class);
        assertEquals(course().getString("MULA1"), text(R.id.train_start1));
        click(R.id.lecturer_fingerprint1);
        verifyFinger("finger-lecturer.hex");
        waitFor("the sign-out", () -> !course().isNull("TAMAT1"));
    }

    @Test
    public void studentLogsInAndOut() throws Exception {
        storePermit();
        atSchool();
        launch();
        openCourse("Bilik Kuliah 1");
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitForToast("Pelajar berjaya log masuk/keluar kursus");
        JSONObject log = course().getJSONArray("students").getJSONObject(0);
        assertEquals(STUDENT, log.getString("NOKP"));

        waitForScreen(CourseFragment.class);
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitFor("the log-out", () -> course().getJSONArray("students").getJSONObject(0).has("TAMAT"));
    }

    @Test
    public void noStudentWhileTheCourseRuns() throws Exception {
        storePermit();
        course().put("MULA1", "08:00:00");
        launch();
        openCourse("Bilik Kuliah 1");
        click(R.id.student_fingerprint);
        waitForToast("Tidak boleh thumbprint, kursus sedang berjalan");
    }

    @Test
    public void aValidityCheckThatFailsSaysSo() throws Exception {
        storePermit();
        launch();
        openCourse("Bilik Kuliah 1");
        click(R.id.student_fingerprint);
        waitForScreen(FingerPrint.class);
        click(R.id.read_card);
        verifyWithTheServerDown("finger.hex");
        waitForToastStarting("java.net.ConnectException");
        assertFalse(activity.progress.isShowing());
    }

    @Test
    public void leavingWhileAStudentIsAdmittedIsSafe() throws Exception {
        storePermit();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("lecture_option", true).commit();
        course().put("MULA1", "08:00:00").put("TAMAT1", "09:00:00").put("MULA2", "09:00:00").put("TAMAT2", "10:00:00");
        launch();
        openCourse("Bilik Kuliah 1");
        click(R.id.student_fingerprint);
        waitForScreen(FingerPrint.class);
        click(R.id.read_card);
        waitFor("the thumb to be readable", () -> view(R.id.read_thumb).isEnabled());
        placeFinger("finger.hex");
        leaveWhileTheAnswerIsHeld(() -> {
            click(R.id.read_thumb);
            waitFor("the admit", () -> "Admitting student to the course...".equals(String.valueOf(shadowOf(activity.progress).getMessage())));
            activity.popFragment();
        });
    }

    JSONObject attendee(String id, String icno, String name) throws Exception {
        return new JSONObject().put("RECID", id).put("TARIKH", "2026-12-18").put("MULA", "08:05:00").put("NOKP", icno).put("NAMA", name);
    }

    @Test
    public void aSearchWhileTheAttendeesLoadShowsOnlyItsRows() throws Exception {
        storePermit();
        course().getJSONArray("students").put(attendee("1", STUDENT, "AHMAD BIN ABDULLAH")).put(attendee("2", "950505145001", "LIM WEI MING"));
        launch();
        openCourse("Bilik Kuliah 1");
        searchWhileTheListLoads(() -> click(R.id.viewdetail), "lim");
        assertEquals(1, rows(R.id.list));
    }

    @Test
    public void listsACoursesAttendees() throws Exception {
        storePermit();
        course().getJSONArray("students").put(attendee("1", STUDENT, "AHMAD BIN ABDULLAH"));
        launch();
        openCourse("Bilik Kuliah 1");
        click(R.id.viewdetail);
        waitForScreen(CourseLogFragment.class);
        waitFor("the attendee", () -> rows(R.id.list) == 1);
        clickRow(R.id.list, "8:05 AM");
        type(R.id.search, "lim");
        waitFor("no attendee", () -> rows(R.id.list) == 0);
    }
}
