package com.peltatro.training.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class TrainingTrack {
    /**
     * Leave this at 0 before inserting so that the database assigns a new key.
     */
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "permit")
    public String permit;

    @ColumnInfo(name = "trainingid")
    public String training_id;

    @ColumnInfo(name = "tracking")
    public boolean tracking=false;
}
