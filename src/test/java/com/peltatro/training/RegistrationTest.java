package com.peltatro.training;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Registering a student and a thumbprint, worker attendance and the camera verification. */
public class RegistrationTest extends AppTestBase {

    static final String SITI = "900101105678", LIM = "950505145001", WORKER = "880202025333";

    JSONObject student(String icno) throws Exception {
        for (int i = 0; i < server.db.getJSONArray("students").length(); i++) {
            JSONObject s = server.db.getJSONArray("students").getJSONObject(i);
            if (s.getString("NOKP").equals(icno)) {
                return s;
            }
        }
        return null;
    }

    void readCardIntoTheForm() throws Exception {
        launch();
        click(R.id.register_student);
        waitForScreen(RegisterFinger.class);
        click(R.id.read_card);
        waitForScreen(FingerPrint.class);
        click(R.id.read_card);
        waitFor("the form", () -> top() instanceof RegisterFinger && text(R.id.nama).equals("AHMAD BIN ABDULLAH"));
    }

    @Test
    public void registersAStudentFromTheMyKad() throws Exception {
        storePermit();
        server.db.getJSONArray("students").remove(0);
        readCardIntoTheForm();
        assertEquals("NO 12 JALAN MAWAR 3", text(R.id.address1));
        assertFalse(view(R.id.confirm).isEnabled());

        type(R.id.nohp, "0123456789");
        click(R.id.select_partner);
        waitForScreen(PartnerListFragment.class);
        clickRow(R.id.list, "KOPERASI GURU SELANGOR");
        waitFor("the partner", () -> top() instanceof RegisterFinger && text(R.id.rakan).equals("R002"));
        assertTrue(view(R.id.confirm).isEnabled());
        click(R.id.confirm);
        waitForToast("Successfully registered student");
        JSONObject s = student(STUDENT);
        assertEquals("AHMAD BIN ABDULLAH", s.getString("NAMA"));
        assertEquals("R002", s.getString("CALON"));
        assertEquals("1985-07-21", s.getString("TARIKHLAHIR"));
        assertEquals(1, s.getInt("JANTINA"));
        assertEquals(1, s.getInt("BANGSA"));
        assertEquals("0123456789", s.getString("HP"));
    }

    @Test
    public void aTokenThatCannotBeMadeSaysSo() throws Exception {
        storePermit();
        readCardIntoTheForm();
        type(R.id.nohp, "0123456789");
        ((RegisterFinger) top()).st.gender = null;
        click(R.id.confirm);
        waitForToastStarting("java.lang.NullPointerException");
        assertFalse(activity.progress.isShowing());
    }

    @Test
    public void leavingWhileAStudentIsRegisteredIsSafe() throws Exception {
        storePermit();
        server.db.getJSONArray("students").remove(0);
        readCardIntoTheForm();
        type(R.id.nohp, "0123456789");
        leaveWhileTheAnswerIsHeld(() -> click(R.id.confirm));
    }

    @Test
    public void confirmWaitsForThePhone() throws Exception {
        storePermit();
        readCardIntoTheForm();
        type(R.id.nohp, "");
        assertFalse(view(R.id.confirm).isEnabled());
    }

    void registerThumbOf(String search, String name) throws Exception {
        findToRegister(search);
        clickRow(R.id.list, name);
    }

    void findToRegister(String search) throws Exception {
        click(R.id.register_finger);
        waitForScreen(LoginFragment.class);
        type(R.id.username, "pengurus");
        type(R.id.pass, "urus123");
        click(R.id.login);
        waitForScreen(FingerPrint.class);
        click(R.id.list_search);
        waitForScreen(StudentFragment.class);
        search(R.id.user_search, search);
    }

    @Test
    public void registersAThumbprintThatThenVerifies() throws Exception {
        storePermit();
        placeFinger("finger-other.hex");
        launch();
        registerThumbOf("siti", "SITI NURHALIZA BINTI OMAR");
        waitForToast("Berjaya mendaftar cap jari. Terima kasih.");
        assertTrue(server.db.getJSONObject("thumbs").has(SITI));

        activity.popFragment();
        waitForScreen(MenuFragment.class);
        FingerPrintConfig cf = new FingerPrintConfig();
        cf.icno = SITI;
        final ThumbprintVerification[] result = new ThumbprintVerification[1];
        activity.openFingerPrintWithDefault(cf, tp -> result[0] = tp, null);
        verifyFinger("finger-other.hex");
        waitFor("the verification", () -> result[0] != null);
        assertTrue(result[0].valid);
    }

    @Test
    public void recreatingWhileAThumbIsRegisteredIsSafe() throws Exception {
        storePermit();
        placeFinger("finger-other.hex");
        launch();
        findToRegister("siti");
        clickRow(R.id.list, "SITI NURHALIZA BINTI OMAR");
        backgroundDone();
        synchronized (server) {
            waitFor("the registration", () -> String.valueOf(shadowOf(activity.progress).getMessage()).startsWith("Mendaftarkan cap jari"));
            controller.recreate();
        }
        backgroundDone();
    }

    @Test
    public void aStudentWithAThumbIsNotRegisteredAgain() throws Exception {
        storePermit();
        launch();
        registerThumbOf("lim", "LIM WEI MING");
        waitForToast("Cap jari pelajar sudah wujud di dalam institut");
    }

    @Test
    public void aThumbLookupThatFailsSaysSo() throws Exception {
        storePermit();
        launch();
        findToRegister("siti");
        waitFor("the student", () -> rows(R.id.list) == 1);
        server.stop();
        clickRow(R.id.list, "SITI NURHALIZA BINTI OMAR");
        waitForToastStarting("java.net.ConnectException");
        assertFalse(activity.progress.isShowing());
    }

    @Test
    public void aSecondVerificationWithoutTheSensorIsNotValid() throws Exception {
        storePermit();
        launch();
        FingerPrintConfig cf = new FingerPrintConfig();
        cf.icno = TRAINER;
        final ThumbprintVerification[] result = new ThumbprintVerification[1];
        activity.openFingerPrintWithDefault(cf, tp -> result[0] = tp, null);
        verifyFinger("finger-trainer.hex");
        waitFor("the verification", () -> result[0] != null && result[0].valid);
        result[0] = null;
        System.setProperty("reader.unplugged", "fingerprint");
        click(R.id.read_thumb);
        waitFor("the second verification", () -> result[0] != null);
        assertFalse(result[0].valid);
    }

    @Test
    public void logsAWorkersDay() throws Exception {
        storePermit();
        atSchool();
        launch();
        click(R.id.attendance);
        waitForScreen(AttendanceFragment.class);
        click(R.id.worker_verification);
        waitForToast("Sila pilih perkerja terlebih dahulu");

        click(R.id.select_worker);
        waitForScreen(StudentFragment.class);
        search(R.id.user_search, "noraini");
        shadowOf(activity).setCurrentFocus(null);
        clickRow(R.id.list, "NORAINI BINTI ISMAIL");
        waitFor("the worker", () -> top() instanceof AttendanceFragment && text(R.id.worker_icno).equals(WORKER));
        click(R.id.end);
        click(R.id.worker_verification);
        waitForToast("Belum log masuk");

        click(R.id.start);
        click(R.id.worker_verification);
        waitForToast("Berjaya log masuk!");
        waitFor("the start time", () -> top() instanceof AttendanceFragment && !text(R.id.start_time).equals("N/A"));
        click(R.id.break_start);
        click(R.id.worker_verification);
        waitForToast("Berjaya log mula rehat!");
        waitFor("the break", () -> top() instanceof AttendanceFragment && !text(R.id.break_start_time).equals("N/A"));
        assertEquals("N/A", text(R.id.end_time));
    }

    @Test
    public void leavingWhileAWorkerIsLookedUpIsSafe() throws Exception {
        storePermit();
        launch();
        click(R.id.attendance);
        waitForScreen(AttendanceFragment.class);
        click(R.id.select_worker);
        waitForScreen(StudentFragment.class);
        search(R.id.user_search, "noraini");
        waitFor("the worker", () -> rows(R.id.list) == 1);
        leaveWhileTheAnswerIsHeld(() -> {
            clickRow(R.id.list, "NORAINI BINTI ISMAIL");
            activity.popFragment();
        });
    }

    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    final CameraVerification[] verified = new CameraVerification[1];

    /** Opens the camera on the student's stored photo and takes one; the caller gives the answer. */
    ShadowActivity.IntentForResult takePhoto(byte[] photo) throws Exception {
        // FileProvider keeps the folders of the first test's device for the whole run.
        java.lang.reflect.Field paths = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.openCamera(v -> verified[0] = v);
        CameraFragment screen = waitForScreen(CameraFragment.class);
        search(R.id.user_search, STUDENT);
        waitFor("the stored photo", () -> STUDENT.equals(screen.thumbprint.icno));
        click(R.id.take_picture);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(capture);
        try (FileOutputStream out = new FileOutputStream(screen.verify)) {
            out.write(photo);
        }
        return capture;
    }

    CameraVerification verifyFace(byte[] photo) throws Exception {
        verified[0] = null;
        shadowOf(activity).receiveResult(takePhoto(photo).intent, Activity.RESULT_OK, new Intent());
        waitFor("the comparison", () -> !activity.progress.isShowing());
        return verified[0];
    }

    @Test
    public void anUnknownIdEndsTheWait() throws Exception {
        storePermit();
        launch();
        activity.openCamera(v -> fail("nothing was compared"));
        waitForScreen(CameraFragment.class);
        search(R.id.user_search, "000000000000");
        waitFor("the wait to end", () -> !activity.progress.isShowing());
    }

    @Test
    public void leavingWhileAPhotoIsComparedIsSafe() throws Exception {
        storePermit();
        launch();
        ShadowActivity.IntentForResult capture = takePhoto(png(0x20A040));
        leaveWhileTheAnswerIsHeld(() -> shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void theCameraVerifiesOnlyTheStoredFace() throws Exception {
        storePermit();
        launch();
        assertNull(verifyFace(png(0x20A040)));
        activity.popFragment();
        waitForScreen(MenuFragment.class);
        CameraVerification v = verifyFace(Base64.getDecoder().decode(server.db.getJSONObject("photos").getString(STUDENT)));
        assertNotNull(v);
        assertTrue(v.valid);
        assertEquals(STUDENT, v.icno);
    }
}
