/*
 * Collects a six-character PIN from an on-screen numpad and returns it as the "pin" extra of a
 * RESULT_OK result. Intent extras choose the prompt texts, the button look and an optional second
 * confirmation step ("confirm"). They also choose whether that step hides the pad ("hide_pinpad")
 * and whether the first entry must match the PIN stored in default shared preferences
 * ("require_correct"). doConfirm and isConfirming together track the step. The bottom button moves
 * from entry to confirmation and then returns the PIN, while back, or delete on a full entry with
 * the pad hidden, steps back. A "com.ralbetro.logout" broadcast finishes the activity.
 */
package com.ralbetro.privatebrowser.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.adapters.NumpadGridAdapter;

public class PinActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private NumpadGridAdapter adapter;
    private String[] pinpadNumbers;
    private String[] pinpadLetters;
    private SharedPreferences sharedPreferences;
    private GridView pinpad;
    private EditText pinEdit;
    private Button buttonBottom;
    private TextView infoText;
    /**
     * True while a confirmation step is still ahead; cleared on entering it, and set again
     * whenever the user steps back to the first entry.
     */
    private boolean doConfirm;
    private int firstScreenText;
    private int firstButtonText;
    private int buttonDrawable;
    private int secondScreenText;
    private int secondButtonText;
    /**
     * True during the second step; it also skips the require_correct comparison for that entry.
     */
    private boolean isConfirming = false;
    private boolean hidePinpad;
    private boolean requireCorrectToContinue;
    private LogoutReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        Intent intent = getIntent();
        doConfirm = intent.getBooleanExtra("confirm", false);
        requireCorrectToContinue = intent.getBooleanExtra("require_correct", false);
        hidePinpad = intent.getBooleanExtra("hide_pinpad", false);
        // These extras are string and drawable resource ids rather than text, resolved later with
        // getString and getDrawable.
        firstScreenText = intent.getIntExtra("first_text", R.string.enter_pin);
        firstButtonText = intent.getIntExtra("first_button", R.string.pin_continue);
        buttonDrawable = intent.getIntExtra("button_color", R.drawable.selector_green_rounded_button);
        // Without confirm the second ids stay 0. They are never shown, because doConfirm can only
        // turn true again after a confirmation step has begun.
        if (doConfirm) {
            secondScreenText = intent.getIntExtra("second_text", R.string.confirm_pin);
            secondButtonText = intent.getIntExtra("second_button", R.string.pin_confirm);
        }

        pinpadNumbers = getResources().getStringArray(R.array.numpad_numbers);
        pinpadLetters = getResources().getStringArray(R.array.numpad_letters);

        // Adapter items are the number strings; onItemClick casts getItem to String and appends
        // it.
        adapter = new NumpadGridAdapter(pinpadNumbers, pinpadLetters, this);

        pinpad = (GridView) findViewById(R.id.numpad);
        pinpad.setAdapter(adapter);
        pinpad.setOnItemClickListener(this);
        adapter.notifyDataSetChanged();

        pinEdit = (EditText) findViewById(R.id.pin_edit);
        buttonBottom = (Button) findViewById(R.id.pin_bottom_button);
        infoText = (TextView) findViewById(R.id.info_text);


        infoText.setText(getResources().getString(firstScreenText));
        buttonBottom.setText(getResources().getString(firstButtonText));
        buttonBottom.setBackground(getResources().getDrawable(buttonDrawable));

        findViewById(R.id.delete_button).setOnClickListener(this);
        buttonBottom.setOnClickListener(this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        receiver = new LogoutReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralbetro.logout");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Input is capped at six characters; taps beyond that are ignored.
        if (pinEdit.getText().length() < 6) {
            pinEdit.setText(pinEdit.getText().append((String) adapter.getItem(position)));
        }
    }

    @Override
    public void onBackPressed() {
        // Going back from confirmation restores the first-step texts and shows the pad again. The
        // typed text is kept, so with a hidden pad the full first entry is still in the field.
        if (isConfirming) {
            buttonBottom.setText(getResources().getString(firstButtonText));
            infoText.setText(getResources().getString(firstScreenText));
            pinpad.setVisibility(View.VISIBLE);
            isConfirming = false;
            doConfirm = true;
        } else {
            // From the first step back leaves without setResult, so the caller sees
            // RESULT_CANCELED.
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_button:
                // Delete on an empty field does nothing.
                if (pinEdit.getText().length() > 0) {
                    // A full entry with the pad hidden means the user is still looking at the
                    // first PIN, so deleting returns to the first step. For example, "123456" in
                    // confirmation becomes "12345" back on the entry screen.
                    if (isConfirming && pinEdit.getText().length() == 6 && pinpad.getVisibility() == View.INVISIBLE) {
                        buttonBottom.setText(getResources().getString(firstButtonText));
                        infoText.setText(getResources().getString(firstScreenText));
                        pinpad.setVisibility(View.VISIBLE);
                        isConfirming = false;
                        doConfirm = true;
                    }
                    // subSequence(0, length - 1) drops only the last character.
                    pinEdit.setText(pinEdit.getText().subSequence(0, pinEdit.length() - 1));
                }
                break;
            case R.id.pin_bottom_button:
                // Exactly six characters are required to proceed; shorter input only shows the
                // toast.
                if (pinEdit.getText().length() == 6) {
                    // Only the first entry is checked. With no stored PIN the fallback "!" can
                    // never equal a six-character entry, so every attempt is rejected and the
                    // field cleared.
                    if (!isConfirming && requireCorrectToContinue && !pinEdit.getText().toString().contentEquals(sharedPreferences.getString("pin", "!"))) {
                        Toast.makeText(this, "PIN incorrect", Toast.LENGTH_SHORT).show();
                        pinEdit.setText("");
                    } else {
                        if (doConfirm) {
                            doConfirm = false;
                            isConfirming = true;

                            buttonBottom.setText(getResources().getString(secondButtonText));
                            infoText.setText(getResources().getString(secondScreenText));

                            // With a hidden pad the first entry stays in the field and the user
                            // only confirms it. Otherwise the field is cleared for re-entry.
                            if (hidePinpad) {
                                pinpad.setVisibility(View.INVISIBLE);
                            } else {
                                pinEdit.setText("");
                            }
                        } else {
                            // Returns whatever is in the field now. That is the first entry when
                            // there is no confirmation step or the pad is hidden, and the
                            // re-entered text otherwise.
                            Intent intent = new Intent();
                            intent.putExtra("pin", pinEdit.getText().toString());
                            setResult(RESULT_OK, intent);
                            finish();
                            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                        }
                    }

                } else {
                    Toast.makeText(this, "PIN number must be 6 characters.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("SecretActivity", "Got broadcast");
            // Finishes without a result, so the caller gets RESULT_CANCELED.
            finish();
        }
    }
}
