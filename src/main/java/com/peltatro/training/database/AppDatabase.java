/*
 * Room database with the TrainingTrack and GPSTrack tables at schema version 3, both read and
 * written through the single DAO that allDao returns.
 */
package com.peltatro.training.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {TrainingTrack.class, GPSTrack.class}, version = 3)
public abstract class AppDatabase extends RoomDatabase {
    public abstract TrainingTrackDAO allDao();
}
