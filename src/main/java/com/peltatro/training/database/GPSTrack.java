package com.peltatro.training.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One location fix of a training's track.
 */
@Entity
public class GPSTrack {
    @PrimaryKey(autoGenerate = true)
    public int uid;

    public double lat;

    public double lng;

    public String timestamp;

    @ColumnInfo(name = "trainingid")
    public String training_id;
}
