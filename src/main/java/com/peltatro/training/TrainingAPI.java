/*
 * Callbacks that the hosting activity provides to its fragments: opening screens, progress and
 * message display, server addresses, a management token, the local database and GPS access.
 * TrainingListFragment gets this interface by casting the context it is attached to. It then calls
 * getServerUrl to build request URLs, openProgress and setProgressMessage around each fetch, and
 * openTraining when a row or the create button is tapped.
 */
package com.peltatro.training;

import android.support.v4.app.Fragment;

import com.peltatro.training.database.AppDatabase;
import com.peltatro.training.database.GPSTrack;

import java.util.List;

public interface TrainingAPI {
    /**
     * TrainingListFragment passes a new empty Training for the create button and the tapped
     * Training for a row, in both cases with itself as the fragment.
     */
    void openTraining(Training trainingChoosed, Fragment trainingfrag);
    void showMessage(String message);
    void setManagementToken(String token, String date);
    String getPermit();
    void setProgressMessage(String message);
    void openStudentList(StudentClick studentClick, int mode, Fragment primary);
    void permissionChecking(Runnable myRunnable);
    void doNormalMenu();
    void popFragment();
    void openCamera(CameraVerifyCallback cameraCallback);
    void openMotorCycleList(String nokp, VehicleCallback vehicleCallback);
    AppDatabase fetchDatabase();
    void registerFinger();
    void registerStudent();
    /**
     * TrainingListFragment appends "/training" and its query parameters directly to this value.
     */
    String getServerUrl();
    String getServerBaseUrl();
    String getLoginServerUrl();
    String getLoginBaseServerUrl();
    String getManagementToken();
    void openProgress(boolean show);
    void openList();
    void openFingerPrint(CallbackAPI callbackAPI);
    void openLogin(LoginCallback loginCallback, boolean reverse, Fragment frag);
    void openVehicleList(String nokp, VehicleCallback vehicleCallback, Fragment frag);
    void openAttendance();
    void openClassStatus(String id, String userdata);
    void startGPSService();
    void updateGPS(GPSCallback callback);
    void getCurrentGPS(GPSCallback callback);
    /**
     * Overload of the method above; the compiler picks one by the argument's static type,
     * GPSCallback or GPSChecking.
     */
    void getCurrentGPS(GPSChecking currentGPS);
    void openGPSTrackingList(List<GPSTrack> historyGPS);
    void openPartnerList(PartnerClick partnerClick);
    void openCourseList();
    void openCourse(Course course);
    void openCourseStudentList(Course course, Fragment frag);
    void openPreference();
    void openTrainingList();
    void openFingerPrintWithDefault(FingerPrintConfig fingerPrintConfig, CallbackAPI callbackAPI, Fragment fragment);
    void openMotorcycleTrainingList();
    void openMotorcycleTraining(MotorcycleTraining motorcycleTraining, Fragment frag);
    void openMotorCycleStudentTrainingList(MotorcycleTraining mt, Fragment frag);
}
