/*
 * Lists six settings rows whose labels and icons come from two resource arrays, and acts on a tap
 * by its position. Clearing history, logging out and deleting data first ask through confirmation
 * dialogs built once in onCreate, while changing the PIN and the logout timing open other
 * activities for a result. Those activities are started from the host activity, so its
 * onActivityResult receives the SecretActivity request codes. The host must implement
 * HistoryDeletionListener and LogoutListener, which onAttach casts it to. The app info row returns
 * a url to the host as RESULT_URL.
 */
package com.ralbetro.privatebrowser.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.ralbetro.privatebrowser.R;
import com.ralbetro.privatebrowser.activities.LogOutTimingActivity;
import com.ralbetro.privatebrowser.activities.PinActivity;
import com.ralbetro.privatebrowser.activities.SecretActivity;
import com.ralbetro.privatebrowser.adapters.MenuListAdapter;
import com.ralbetro.privatebrowser.providers.WebHistoryProviderAPI;

public class SettingsFragment extends ListFragment {
    /**
     * These are positions in the list, so their order must match settings_labels_array and
     * settings_icons_array.
     */
    private static final int ITEM_CLEAR_HISTORY = 0;
    private static final int ITEM_CHANGE_PIN = 1;
    private static final int ITEM_CHANGE_LOG_OUT_TIMING = 2;
    private static final int ITEM_LOG_OUT = 3;
    private static final int ITEM_DELETE_DATA = 4;
    private static final int ITEM_APP_INFO = 5;

    /**
     * Built once and reused; the isShowing checks in onListItemClick keep a second tap from
     * showing one twice.
     */
    private AlertDialog deleteDataDialog, deleteHistoryDialog, logoutDialog;
    private String[] titles;
    private TypedArray icons;
    private HistoryDeletionListener historyDeletionListener;
    private LogoutListener logoutListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and handed to the adapter in onActivityCreated, which takes each row's
        // title and icon by the same index.
        icons = getResources().obtainTypedArray(R.array.settings_icons_array);
        titles = getResources().getStringArray(R.array.settings_labels_array);
        deleteHistoryDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.are_you_sure))
                .setMessage(getResources().getString(R.string.erase_history))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only OK clears history; the cancel listener is empty, so that button
                        // just closes the dialog.
                        clearHistory();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                }).create();

        deleteDataDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.are_you_sure))
                .setMessage(getResources().getString(R.string.delete_all))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK here erases nothing yet: it opens PinActivity requiring the correct
                        // PIN, and what follows is left to the host's handling of
                        // DELETE_DATA_RESULT.
                        Intent pinIntent = new Intent(getActivity(), PinActivity.class);
                        pinIntent.putExtra("require_correct", true);
                        // Text, button and colour are passed as resource ids, not strings.
                        pinIntent.putExtra("first_text", R.string.confirm_pin_alt);
                        pinIntent.putExtra("first_button", R.string.pin_erase_data);
                        pinIntent.putExtra("button_color", R.drawable.selector_red_rounded_button);
                        getActivity().startActivityForResult(pinIntent, SecretActivity.DELETE_DATA_RESULT);
                        // Called right after starting the activity so PinActivity slides in from
                        // the bottom.
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                }).create();

        logoutDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.are_you_sure))
                .setMessage(getResources().getString(R.string.log_out))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logOut();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                }).create();
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done here rather than in onCreate because getListView needs the created view.
        getListView().setBackgroundColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks either interface throws ClassCastException here, at attach time.
        historyDeletionListener = (HistoryDeletionListener) activity;
        logoutListener = (LogoutListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MenuListAdapter adapter = new MenuListAdapter(titles, icons, getActivity());

        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions outside 0 to 5 fall to the default case and go to ListFragment.
        switch (position) {
            case ITEM_CLEAR_HISTORY:
                if (!deleteHistoryDialog.isShowing()) {
                    deleteHistoryDialog.show();
                }
                break;
            case ITEM_CHANGE_PIN:
                changePin();
                break;
            case ITEM_CHANGE_LOG_OUT_TIMING:
                changeTiming();
                break;
            case ITEM_LOG_OUT:
                if (!logoutDialog.isShowing()) {
                    logoutDialog.show();
                }
                break;
            case ITEM_DELETE_DATA:
                if (!deleteDataDialog.isShowing()) {
                    deleteDataDialog.show();
                }
                break;
            case ITEM_APP_INFO:
                // This is the same RESULT_URL reply with a url extra that a bookmark tap sends in
                // BookmarksListFragment.
                Intent data = new Intent();
                data.putExtra("url", getResources().getString(R.string.app_url));
                getActivity().setResult(SecretActivity.RESULT_URL, data);
                getActivity().finish();
                break;
            default:
                super.onListItemClick(l, v, position, id);
                break;
        }
    }

    private void clearHistory() {
        // A null selection deletes every history row, and the listener is told only after the
        // delete returns.
        getActivity().getContentResolver().delete(WebHistoryProviderAPI.WebHistoryColumns.CONTENT_URI, null, null);
        historyDeletionListener.onHistoryDeleted();
    }

    private void logOut() {
        logoutListener.onLogout();
    }

    private void changePin() {
        Intent pinIntent = new Intent(getActivity(), PinActivity.class);
        // confirm asks for a two-step PIN screen, which takes both the first_* and second_* text
        // and button extras.
        pinIntent.putExtra("confirm", true);
        pinIntent.putExtra("require_correct", true);
        pinIntent.putExtra("first_text", R.string.confirm_pin_alt);
        pinIntent.putExtra("second_text", R.string.new_pin);
        pinIntent.putExtra("first_button", R.string.pin_continue);
        pinIntent.putExtra("second_button", R.string.pin_save_new);
        pinIntent.putExtra("button_color", R.drawable.selector_green_rounded_button);
        getActivity().startActivityForResult(pinIntent, SecretActivity.CHANGE_PIN_RESULT);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    private void changeTiming() {
        Intent timingIntent = new Intent(getActivity(), LogOutTimingActivity.class);
        // Passes the stored delay, or 1000 when none is saved, so the timing screen opens on the
        // current value.
        timingIntent.putExtra("logout_timing",
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("logout_timing", 1000L));
        getActivity().startActivityForResult(timingIntent, SecretActivity.LOGOUT_TIMING_RESULT);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /**
     * Implemented by the host activity and called after the history rows are deleted.
     */
    public interface HistoryDeletionListener {
        void onHistoryDeleted();
    }

    /**
     * Called when the user confirms the logout dialog.
     */
    public interface LogoutListener {
        void onLogout();
    }
}
