/*
 * Each start spawns a thread that runs the AED database update and then the news update from
 * NewSettingsActivity, logs both counts and stops the service. Binding isn't supported, as onBind
 * returns null.
 */
package com.ixdedex.net.aedhelpertw.tool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ixdedex.net.aedhelpertw.activity.NewSettingsActivity;

/** Updates the AED data and the news away from the UI thread, then stops itself. */
public class BackgroundService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            public void run() {
                int aeds = NewSettingsActivity.updateDb(getApplicationContext());
                int news = NewSettingsActivity.updateNews(getApplicationContext());
                Log.d("AED - Ixdedex", "BackgroundService updated " + aeds + " AEDs, " + news + " news");
                stopSelf();
            }
        }).start();
        // Not sticky: if the process is killed mid-update, the system doesn't recreate the service
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
