package com.peltatro.training.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The Room implementation of AppDatabase (schema version 3), written to the room-runtime 2.6.1
 * API as its annotation processor would generate it. Room loads it by name.
 */
public final class AppDatabase_Impl extends AppDatabase {

    private static final String IDENTITY_HASH = "d35295586c62028e84f11a2ff062785c";
    private static final String[][] TRAINING_TRACK = {
            {"uid", "INTEGER", "1"}, {"permit", "TEXT", "0"}, {"trainingid", "TEXT", "0"}, {"tracking", "INTEGER", "0"}};
    private static final String[][] GPS_TRACK = {
            {"uid", "INTEGER", "1"}, {"lat", "REAL", "0"}, {"lng", "REAL", "0"}, {"timestamp", "TEXT", "0"}, {"trainingid", "TEXT", "0"}};

    private volatile TrainingTrackDAO _trainingTrackDAO;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `TrainingTrack` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `permit` TEXT, `trainingid` TEXT, `tracking` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `GPSTrack` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `timestamp` TEXT, `trainingid` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `TrainingTrack`");
                db.execSQL("DROP TABLE IF EXISTS `GPSTrack`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
                for (String table : new String[]{"TrainingTrack", "GPSTrack"}) {
                    TableInfo expected = table(table, table.equals("GPSTrack") ? GPS_TRACK : TRAINING_TRACK);
                    TableInfo existing = TableInfo.read(db, table);
                    if (!expected.equals(existing)) {
                        return new RoomOpenHelper.ValidationResult(false, table + "(com.peltatro.training.database." + table
                                + ").\n Expected:\n" + expected + "\n Found:\n" + existing);
                    }
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(config, delegate, IDENTITY_HASH, "7496e597db785ecf4e743dcc887b24e2");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    /**
     * Columns given as name, type and primary-key position; every column but the TEXT ones is
     * NOT NULL.
     */
    private static TableInfo table(String name, String[][] columns) {
        Map<String, TableInfo.Column> map = new HashMap<>();
        for (String[] c : columns) {
            map.put(c[0], new TableInfo.Column(c[0], c[1], !c[1].equals("TEXT"), Integer.parseInt(c[2]), null, TableInfo.CREATED_FROM_ENTITY));
        }
        return new TableInfo(name, map, new HashSet<TableInfo.ForeignKey>(), new HashSet<TableInfo.Index>());
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<String, String>(), new HashMap<String, java.util.Set<String>>(), "TrainingTrack", "GPSTrack");
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `TrainingTrack`");
            db.execSQL("DELETE FROM `GPSTrack`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        Map<Class<?>, List<Class<?>>> converters = new HashMap<>();
        converters.put(TrainingTrackDAO.class, Arrays.<Class<?>>asList());
        return converters;
    }

    @Override
    public TrainingTrackDAO allDao() {
        if (_trainingTrackDAO == null) {
            synchronized (this) {
                if (_trainingTrackDAO == null) {
                    _trainingTrackDAO = new TrainingTrackDAO_Impl(this);
                }
            }
        }
        return _trainingTrackDAO;
    }
}
