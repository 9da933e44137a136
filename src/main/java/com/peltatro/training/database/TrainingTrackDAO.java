/*
 * Declares the reads, inserts, update and deletes for training sessions and their GPS points. The
 * two tables share no foreign key and are matched only by equal trainingid strings, so deleting a
 * session and deleting its points are separate calls. Every method is synchronous and blocks until
 * the database returns.
 */
package com.peltatro.training.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface TrainingTrackDAO {
    @Query("SELECT * FROM trainingtrack")
    List<TrainingTrack> getAllTraining();

    /**
     * Returns only the rows whose tracking flag was stored as false (0).
     */
    @Query("SELECT * FROM trainingtrack WHERE tracking IS 0")
    List<TrainingTrack> getActiveTraining();

    /**
     * Reads the gpstrack table, so GPSTrack must stay registered in the same database as
     * TrainingTrack.
     */
    @Query("SELECT * FROM gpstrack WHERE :trainingId = trainingid")
    List<GPSTrack> getSpecificTrainingGPS (String trainingId);

    @Query("SELECT * FROM trainingtrack WHERE :trainingId = trainingid")
    TrainingTrack getSpecificTraining (String trainingId);

    @Insert
    void insertGPS(GPSTrack gpsTrack);

    @Insert
    void insertTraining(TrainingTrack trainingTrack);

    @Update
    void updateTrainingTrack (TrainingTrack trainingTrack);

    @Query("DELETE FROM TrainingTrack")
    void deleteTrainingTrack ();

    @Query("DELETE FROM GPSTrack")
    void deleteGPSTrack ();

    @Query("DELETE FROM GPSTrack WHERE trainingid = :trainingId")
    void deleteSpecificGPSTrack (String trainingId);

    @Query("DELETE FROM TrainingTrack WHERE trainingid = :trainingId")
    void deleteSpecificTraining (String trainingId);
}
