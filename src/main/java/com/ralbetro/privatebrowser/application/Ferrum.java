/*
 * Counts activities that are started but not yet stopped, so the app can react when it leaves or
 * returns to the foreground. While that count is above zero the music stream is muted, and the
 * earlier volume is put back when the count falls to zero. At that same drop a
 * "com.ralbetro.logout" broadcast is scheduled after the stored logout_timing delay, and the next
 * activity start cancels it. Short delays on Lollipop and later go through a Handler, and other
 * cases go through AlarmManager. onCreate also sets up the shared analytics tracker, and getTabs
 * exposes the tab list to the rest of the app.
 */
package com.ralbetro.privatebrowser.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ralbetro.privatebrowser.fragments.FiftyWebViewFragment;
import com.ralbetro.privatebrowser.utility.DAUPinger;

import java.util.ArrayList;
import java.util.List;

public class Ferrum extends Application implements Application.ActivityLifecycleCallbacks {
    public static GoogleAnalytics analytics; // Global app analytics object
    public static Tracker tracker; // Global analytics tracker
    /**
     * Returned as-is by getTabs, so callers change this shared list directly.
     */
    private List<FiftyWebViewFragment> tabs = new ArrayList<>();
    private int visibilityCounter = 0; // Keeps track of how many activities are unstopped
    /**
     * Set only by the AlarmManager branch of onActivityStopped; onActivityStarted cancels through
     * this same PendingIntent.
     */
    private PendingIntent pi;
    /**
     * Music stream volume read when the app comes to the foreground and written back when it goes
     * to the background.
     */
    private int oldVolume;
    private static final int  logoutRequestCode = 110;

    /**
     * Static and created without a Looper argument, so it posts to the Looper of the thread that
     * loads this class.
     */
    private static final Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks in onActivityStarted can find the exact Runnable
     * that postDelayed queued.
     */
    private final Runnable backupAlarm = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("com.ralbetro.logout"));
        }
    };

    private SharedPreferences sharedPreferences;

    public List<FiftyWebViewFragment> getTabs() {
        return tabs;
    }

    @Override
    public void onCreate() {
        // Register the lifecycle callbacks instance
        registerActivityLifecycleCallbacks(this);

        DAUPinger pinger = new DAUPinger(this);
        pinger.getFiftyZone();
        pinger.resetFiringDAUPing();

        // Initialize analytics object
        analytics = GoogleAnalytics.getInstance(this);
        // The period is in seconds, so hits are batched and sent every 1800 s, which is every 30
        // minutes.
        analytics.setLocalDispatchPeriod(1800);
        // Set up the tracker
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Runs only on the step from zero to one visible activity, so moving between activities
        // inside the app neither mutes again nor touches the pending logout.
        if (visibilityCounter <= 0) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            long logoutTiming = PreferenceManager.getDefaultSharedPreferences(this).getLong("logout_timing", 300L);

            // This is the same test as in onActivityStopped, so the cancel goes to the mechanism
            // the stop side used. For example, 300 ms on Lollipop or later uses the Handler, while
            // 60000 ms uses the alarm.
            if (logoutTiming < 5000 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                handler.removeCallbacks(backupAlarm);
                Log.e("privatebrowser", "Canceling backup alarm");
            } else {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
                Log.e("privatebrowser", "Canceling logout alarm");
            }
        }
        visibilityCounter++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        visibilityCounter--;
        if (visibilityCounter <= 0) {
            long logoutTiming = PreferenceManager.getDefaultSharedPreferences(this).getLong("logout_timing", 300L);

            if (logoutTiming < 5000 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                handler.postDelayed(backupAlarm, logoutTiming);
                Log.e("privatebrowser", "Setting backup alarm");
            } else {
                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent("com.ralbetro.logout");
                pi = PendingIntent.getBroadcast(this, logoutRequestCode, i, 0);
                // RTC_WAKEUP uses wall-clock time and wakes the device, so the broadcast fires
                // logoutTiming milliseconds later even with the screen off.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + logoutTiming, pi);
                Log.e("privatebrowser", "Setting logout alarm");
            }
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVolume, 0);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
