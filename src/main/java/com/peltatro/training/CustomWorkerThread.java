package com.peltatro.training;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named worker thread that runs posted tasks one at a time, off the UI thread. Call start()
 * before prepareHandler().
 */
public class CustomWorkerThread extends HandlerThread {

    private Handler handler;

    public CustomWorkerThread(String name) {
        super(name);
    }

    public void prepareHandler() {
        handler = new Handler(getLooper());
    }

    /**
     * Runs the task on this thread, then lets the thread end.
     */
    public void postTask(Runnable task) {
        handler.post(task);
        handler.post(new Runnable() {
            @Override
            public void run() {
                quitSafely();
            }
        });
    }
}
