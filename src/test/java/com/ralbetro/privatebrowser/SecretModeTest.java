/*
 * Covers entering and leaving secret mode in MainActivity. That includes creating the first PIN by
 * holding refresh and unlocking through the PIN dialog. It also covers automatic log-out after the
 * app stays in the background longer than the log-out timing, and the hint popups. The toolbar
 * menu button serves as the mode signal: VISIBLE in secret mode, GONE in normal mode. Log-out is
 * checked on a short path, where idle time alone is enough, and on a long path, where an alarm
 * must fire.
 */
package com.ralbetro.privatebrowser;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralbetro.privatebrowser.activities.PinActivity;
import com.ralbetro.privatebrowser.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretModeTest extends Device {

    private int menuVisibility() {
        return view(main, R.id.toolbar_menu).getVisibility();
    }

    @Test
    public void holdingRefreshCreatesThePinThenAsksForIt() {
        start();
        // With no PIN stored yet, holding refresh opens the PIN screen to create one.
        holdRefresh();
        PinActivity pin = next(main, PinActivity.class);

        // Five digits are rejected with a toast, and the screen stays open.
        enterPin(pin, "11111");
        assertEquals("PIN number must be 6 characters.", ShadowToast.getTextOfLatestToast());
        assertFalse(pin.isFinishing());

        // Only the sixth digit is taken
        enterPin(pin, "111");
        // The field already holds 11111, so only one digit of "111" fits. The sixth digit hides
        // the numpad.
        assertEquals("111111", ((TextView) view(pin, R.id.pin_edit)).getText().toString());
        assertEquals(View.INVISIBLE, view(pin, R.id.numpad).getVisibility());
        click(pin, R.id.pin_bottom_button);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        returnResult(pin, main);
        // Returning the result stores the PIN and switches to secret mode.
        assertEquals("111111", prefs.getString("pin", null));
        assertEquals(View.VISIBLE, menuVisibility());

        main.setBrowsingMode(main.BROWSING_MODE_NORMAL);
        // A wrong PIN in the dialog leaves normal mode on, and the dialog field masks its input.
        enterPinDialog("222222");
        assertEquals(View.GONE, menuVisibility());
        EditText pinField = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(pinField.getTransformationMethod() instanceof PasswordTransformationMethod);
        enterPinDialog("111111");
        assertEquals(View.VISIBLE, menuVisibility());
    }

    @Test
    public void backgroundLongerThanTheTimingLogsOut() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set so that both the muting on entering secret mode and the restoring on
        // leaving the app can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        startInSecretMode();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Object secretTab = main.getCurrentTab();
        click(main, R.id.toolbar_tabs);
        TabActivity tabs = next(main, TabActivity.class);
        // Both activities stop, as when the whole app goes to the background; only then is the
        // volume restored.
        controller.pause().stop();
        nextController.pause().stop();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back before the timing runs out: still logged in
        idle(100);
        // Returning after 100 ms keeps both secret mode and the switcher.
        nextController.restart().resume();
        idle(1000);
        assertEquals(View.VISIBLE, menuVisibility());
        assertFalse(tabs.isFinishing());

        nextController.pause().stop();
        idle(1000);
        // Staying away for 1000 ms logs out. The switcher finishes, and the secret tab is replaced
        // by a single new tab.
        assertEquals(View.GONE, menuVisibility());
        assertTrue(tabs.isFinishing());
        assertEquals(1, app.getTabs().size());
        assertNotSame(secretTab, main.getCurrentTab());
    }

    @Test
    public void longTimingsUseTheAlarm() {
        // A 30-second timing is long enough that log-out goes through AlarmManager.
        prefs.edit().putLong("logout_timing", 30000L).commit();
        startInSecretMode();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        controller.pause().stop();
        // Stopping schedules the alarm, and resuming cancels it.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        controller.restart().resume();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        controller.pause().stop();
        // Firing the alarm while stopped logs out.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle(100);
        assertEquals(View.GONE, menuVisibility());
    }

    /**
     * Returns the latest popup window shown. Comparing it with an earlier one through assertSame
     * shows that no new hint appeared.
     */
    private PopupWindow hint() {
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void hintsShowUntilTheirStepIsDone() {
        start();
        PopupWindow refreshHint = hint();
        assertTrue(refreshHint.isShowing());
        assertEquals(app.getString(R.string.hint_refresh), ((TextView) refreshHint.getContentView()).getText().toString());

        // With a PIN already created, the refresh hint is not shown again.
        prefs.edit().putString("pin", "123456").putBoolean("created_first_pin", true).commit();
        start();
        assertSame(refreshHint, hint());
        enterPinDialog("123456");
        PopupWindow menuHint = hint();
        assertTrue(menuHint.isShowing());
        assertEquals(app.getString(R.string.hint_menu), ((TextView) menuHint.getContentView()).getText().toString());

        // Once the menu has been visited, entering secret mode shows no menu hint.
        prefs.edit().putBoolean("visited_menu", true).commit();
        main.setBrowsingMode(main.BROWSING_MODE_NORMAL);
        enterPinDialog("123456");
        assertSame(menuHint, hint());
    }
}
