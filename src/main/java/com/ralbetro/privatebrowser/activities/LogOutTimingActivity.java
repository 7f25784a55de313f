/*
 * Lets the user pick one of four logout delays from a radio group and hands the choice back to the
 * caller in milliseconds. The value passed in the "logout_timing" extra is preselected. Pressing
 * back or the back button returns the selection as a RESULT_OK result. A "com.ralbetro.logout"
 * broadcast closes the screen instead. That receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.ralbetro.privatebrowser.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.ralbetro.privatebrowser.R;

public class LogOutTimingActivity extends Activity {
    /**
     * Delays are in milliseconds, so even the immediate choice is 1000 ms. Only these four exact
     * values are matched when reading the extra, and only they are written back.
     */
    private static final long IMMEDIATE_TIMEOUT = 1000L;
    private static final long THIRTY_SECONDS = 30000L;
    private static final long ONE_MINUTE = 60000L;
    private static final long FIVE_MINUTE = 300000L;
    private RadioGroup radioGroup;
    private LogoutReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout_timing);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        radioGroup = (RadioGroup) findViewById(R.id.log_out_radio_group);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareDataAndFinish();
            }
        });

        // A missing extra falls back to IMMEDIATE_TIMEOUT, so the immediate button is checked.
        long logOutTiming = getIntent().getLongExtra("logout_timing", IMMEDIATE_TIMEOUT);
        Log.e("logout", logOutTiming + "");
        if (logOutTiming == IMMEDIATE_TIMEOUT) {
            radioGroup.check(R.id.immediate_log_out);
        } else if (logOutTiming == THIRTY_SECONDS) {
            radioGroup.check(R.id.thirty_second_log_out);
        } else if (logOutTiming == ONE_MINUTE) {
            radioGroup.check(R.id.one_minute_log_out);
        } else {
            // Any unmatched value lands here, e.g. 120000 checks five minutes. Leaving the screen
            // then returns 300000, replacing the original value.
            radioGroup.check(R.id.five_minute_log_out);
        }

        receiver = new LogoutReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralbetro.logout");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onBackPressed() {
        // Back never cancels; it always reports the current selection through
        // prepareDataAndFinish.
        prepareDataAndFinish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so the receiver does not outlive the
        // activity.
        unregisterReceiver(receiver);
    }

    private void prepareDataAndFinish() {
        Intent intent = new Intent();
        // The default branch covers the five-minute button and also the no-selection id, though
        // onCreate always checks one button.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.immediate_log_out:
                intent.putExtra("logout_timing", IMMEDIATE_TIMEOUT);
                break;
            case R.id.thirty_second_log_out:
                intent.putExtra("logout_timing", THIRTY_SECONDS);
                break;
            case R.id.one_minute_log_out:
                intent.putExtra("logout_timing", ONE_MINUTE);
                break;
            default:
                intent.putExtra("logout_timing", FIVE_MINUTE);
                break;
        }
        // The result must be set before finish so the caller receives it in onActivityResult.
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    public class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("SecretActivity", "Got broadcast");
            // Closes without calling setResult, so the caller gets RESULT_CANCELED and no timing,
            // unless prepareDataAndFinish already ran.
            finish();
        }
    }
}
