/*
 * Each test gets playDevice before it and stopServer after it. Within a test, start builds
 * MainActivity, view and click work its widgets, and next followed by returnResult carries a
 * screen started for a result and its answer back; the two must be paired on the same child. Every
 * action helper advances the main looper's clock afterwards so posted work has run before
 * assertions.
 */
package com.ralbetro.privatebrowser;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.ralbetro.privatebrowser.activities.MainActivity;
import com.ralbetro.privatebrowser.activities.PinActivity;
import com.ralbetro.privatebrowser.application.Ferrum;
import com.ralbetro.privatebrowser.host.PingServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the tests: an ANDROID_ID, a connected network, the ping servers'
 * stand-in as the HTTP proxy, and AsyncTasks run in place; helpers start screens and hand results
 * back the way Android does.
 */
public abstract class Device {
    protected Ferrum app;
    protected SharedPreferences prefs;
    protected PingServer pingServer;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected ActivityController<? extends Activity> nextController;
    /**
     * Maps each activity built by next to the intent that started it, which returnResult hands
     * back as the request.
     */
    private final Map<Activity, Intent> requests = new HashMap<>();

    @Before
    public void playDevice() throws Exception {
        app = (Ferrum) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        network(true);
        pingServer = PingServer.start();
        // Each task runs inside execute on the test thread, so its background work is done before
        // the next step.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void stopServer() {
        pingServer.stop();
    }

    protected void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the last flag changes with connected; the CONNECTED state and Wi-Fi type stay
        // fixed.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    protected static void idle(long millis) {
        // Moves the paused main looper's clock ahead by millis, running every task due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected MainActivity start() {
        // setup runs create, start, resume and visible; the idle then lets delayed start-up work
        // run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(1000);
        return main;
    }

    /**
     * Unchecked cast: the caller's declared type must match the view or a ClassCastException
     * arises at the assignment.
     */
    protected <T extends View> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    protected void click(Activity activity, int id) {
        view(activity, id).performClick();
        idle(100);
    }

    /** Starts the screen that from asked for last, as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        nextController = started;
        T activity = started.get();
        idle(100);
        requests.put(activity, intent);
        return activity;
    }

    /** Hands child's result back to the screen that started it. */
    protected void returnResult(Activity child, Activity to) {
        // receiveResult matches the request by its intent, so child must be built by next from an
        // intent that to started.
        shadowOf(to).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle(100);
    }

    protected <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // The first fragment of the type wins; null when none is attached.
            if (type.isInstance(f)) return (T) f;
        }
        return null;
    }

    /** Taps the digits on the PIN pad, then its bottom button. */
    protected void enterPin(PinActivity pin, String digits) {
        GridView numpad = view(pin, R.id.numpad);
        for (char digit : digits.toCharArray()) {
            // Digit 1 maps to item 0 up to 9 at item 8, and 0 to item 10, so item 9 is never
            // tapped; e.g. "105" taps 0, 10, 4.
            int key = digit == '0' ? 10 : digit - '1';
            numpad.performItemClick(null, key, key);
        }
        click(pin, R.id.pin_bottom_button);
    }

    protected void holdRefresh() {
        // Only a down is sent, then 3.1 s pass with the button still held.
        view(main, R.id.toolbar_refresh).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(3100);
    }

    protected void enterPinDialog(String pin) {
        holdRefresh();
        // Takes the latest dialog, expected to be the one the hold opened, and its view as the
        // text field.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /** Starts the browser with a PIN set and turns secret mode on through the PIN dialog. */
    protected void startInSecretMode() {
        // Written before start so the PIN is in place when the activity launches.
        prefs.edit().putString("pin", "123456").putBoolean("created_first_pin", true).commit();
        start();
        enterPinDialog("123456");
    }
}
