package com.peltatro.training;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Motorcycle sessions: the trainer's session, student check-in and check-out, and the lists. */
public class MotorTest extends AppTestBase {

    JSONObject session() throws Exception {
        JSONObject s = new JSONObject().put("RECID", "600").put("TARIKH", "2026-12-17").put("MULA", "07:00:00")
                .put("INSTITUT", PERMIT).put("NOJL", TRAINER).put("JURULATIH", CarTrainingTest.TRAINER_NAME)
                .put("students", new JSONArray());
        server.db.getJSONArray("motor").put(s);
        return s;
    }

    void openSession() throws Exception {
        click(R.id.motorycle_list);
        waitForScreen(MotorcycleListFragment.class);
        clickRow(R.id.list, TRAINER);
        waitForScreen(MotorCycleFragment.class);
    }

    @Test
    public void trainerOpensAndClosesASession() throws Exception {
        storePermit();
        atSchool();
        launch();
        click(R.id.create_motor);
        waitForScreen(MotorCycleFragment.class);
        click(R.id.trainer_fingerprint);
        identifyBySearch("raj", CarTrainingTest.TRAINER_NAME, "finger-trainer.hex");
        waitFor("the session", () -> top() instanceof MotorCycleFragment && text(R.id.trainer_nokp).equals(TRAINER));
        JSONObject s = server.db.getJSONArray("motor").getJSONObject(0);
        assertEquals(Utility.convertAMPM(s.getString("MULA")), text(R.id.start));

        click(R.id.trainer_fingerprint);
        verifyFinger("finger-trainer.hex");
        waitFor("the close", () -> top() instanceof MotorCycleFragment && s.has("TAMAT"));
        click(R.id.trainer_fingerprint);
        waitForToast("Sesi latihan untuk jurulatih ini sudah tamat");
    }

    @Test
    public void aStudentWaitsForTheTrainer() throws Exception {
        storePermit();
        launch();
        click(R.id.create_motor);
        waitForScreen(MotorCycleFragment.class);
        click(R.id.student_fingerprint);
        waitForToast("Sila tunggu jurulatih login terlebih dahulu");
    }

    @Test
    public void studentChecksIn() throws Exception {
        storePermit();
        atSchool();
        JSONObject s = session();
        launch();
        openSession();
        click(R.id.B2);
        click(R.id.kpp02);
        click(R.id.student_fingerprint);
        waitForToast("Sila pilih nombor plat motor");

        click(R.id.select_vehicle);
        waitForScreen(VehicleListFragment.class);
        clickRow(R.id.list, "BKM22");
        waitFor("the plate", () -> top() instanceof MotorCycleFragment && text(R.id.platno).equals("BKM22"));
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitForToast("Successfully logged in student");
        JSONObject row = s.getJSONArray("students").getJSONObject(0);
        assertEquals(STUDENT, row.getString("NOKP"));
        assertEquals("BKM22", row.getString("NOPLAT"));
        assertEquals(1, row.getInt("PERINGKAT"));
    }

    @Test
    public void aSixthStudentIsRefused() throws Exception {
        storePermit();
        atSchool();
        JSONObject s = session();
        for (int i = 0; i < 5; i++) {
            s.getJSONArray("students").put(new JSONObject().put("RECID", "61" + i).put("TARIKH", "2026-12-17").put("MULA", "07:10:00")
                    .put("NOJL", TRAINER).put("NOKP", "90010110000" + i).put("NAMA", "PELAJAR " + i));
        }
        launch();
        openSession();
        click(R.id.B2);
        click(R.id.kpp02);
        click(R.id.select_vehicle);
        clickRow(R.id.list, "BKM22");
        waitFor("the plate", () -> top() instanceof MotorCycleFragment && text(R.id.platno).equals("BKM22"));
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitForToast("There is already 5 active session. Please select another trainer");
        assertEquals(5, s.getJSONArray("students").length());
    }

    @Test
    public void studentChecksOut() throws Exception {
        storePermit();
        atSchool();
        JSONObject s = session();
        JSONObject row = new JSONObject().put("RECID", "601").put("TARIKH", "2026-12-17").put("MULA", "07:10:00")
                .put("INSTITUT", PERMIT).put("NOJL", TRAINER).put("JURULATIH", CarTrainingTest.TRAINER_NAME).put("NOKP", STUDENT)
                .put("NAMA", "AHMAD BIN ABDULLAH").put("PERINGKAT", 2).put("KELAS", "B").put("NOPLAT", "BKM88");
        s.getJSONArray("students").put(row);
        launch();
        openSession();
        click(R.id.existing);
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitForToast("Sucessfully Logged Out");
        assertFalse(row.isNull("TAMAT"));
    }

    @Test
    public void aStudentWithoutASessionCannotCheckOut() throws Exception {
        storePermit();
        atSchool();
        session();
        launch();
        openSession();
        click(R.id.existing);
        click(R.id.student_fingerprint);
        identifyByCard("finger.hex");
        waitForToast("Sesi latihan tidak dijumpai");
    }

    @Test
    public void aSessionWithoutAnIdListsNoStudents() throws Exception {
        storePermit();
        launch();
        click(R.id.create_motor);
        waitForScreen(MotorCycleFragment.class);
        activity.openMotorCycleStudentTrainingList(new MotorcycleTraining(), activity.motorfrag);
        waitForScreen(MotorCycleStudentListFragment.class);
        assertFalse(activity.progress.isShowing());
    }

    @Test
    public void aSearchWhileASessionsStudentsLoadShowsOnlyItsRows() throws Exception {
        storePermit();
        JSONObject s = session();
        for (String[] student : new String[][]{{STUDENT, "AHMAD BIN ABDULLAH"}, {"950505145001", "LIM WEI MING"}}) {
            s.getJSONArray("students").put(new JSONObject().put("RECID", "60" + s.getJSONArray("students").length()).put("TARIKH", "2026-12-17")
                    .put("MULA", "07:10:00").put("NOJL", TRAINER).put("NOKP", student[0]).put("NAMA", student[1]));
        }
        launch();
        click(R.id.motorycle_list);
        waitForScreen(MotorcycleListFragment.class);
        waitFor("the session", () -> rows(R.id.list) == 1);
        searchWhileTheListLoads(() -> clickRow(R.id.list, "Lihat pelajar"), "lim");
        assertEquals(1, rows(R.id.list));
    }

    @Test
    public void browsesSessionsAndTheirStudents() throws Exception {
        storePermit();
        JSONObject s = session();
        s.getJSONArray("students").put(new JSONObject().put("RECID", "602").put("TARIKH", "2026-12-17").put("MULA", "07:10:00")
                .put("NOJL", TRAINER).put("JURULATIH", CarTrainingTest.TRAINER_NAME).put("NOKP", STUDENT).put("NAMA", "AHMAD BIN ABDULLAH"));
        launch();
        click(R.id.motorycle_list);
        waitForScreen(MotorcycleListFragment.class);
        waitFor("the session", () -> rows(R.id.list) == 1);
        type(R.id.search, "tiada");
        waitFor("no session", () -> rows(R.id.list) == 0);
        type(R.id.search, "raj");
        clickRow(R.id.list, "Lihat pelajar");
        waitForScreen(MotorCycleStudentListFragment.class);
        waitFor("the student", () -> rows(R.id.list) == 1);
        clickRow(R.id.list, "AHMAD BIN ABDULLAH");
    }
}
