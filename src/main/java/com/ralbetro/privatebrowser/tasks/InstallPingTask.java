/*
 * Sends up to three install pings (run, toolbar and new-user) built from the same systemId, zone
 * id and product id, each only while its success flag in the default shared preferences is still
 * false. A ping counts as successful when NetworkUtils returns a non-null body, and its flag is
 * then set, so a later run of the task repeats only the pings that have not yet succeeded. When
 * all three flags are true, onPostExecute sets INSTALL_PINGS_DONE_KEY, which DAUPinger checks
 * before starting this task. ReferrerReceiver and DAUPinger both create and execute it.
 */
package com.ralbetro.privatebrowser.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralbetro.privatebrowser.utility.NetworkUtils;

import java.io.IOException;

/**
 * Tries to ping the install URLs with the user specific systemId once.  One should 
 * only run this task when an install has occurred for the application fork.
 */
public class InstallPingTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Keys are public because other classes read them; DAUPinger reads INSTALL_PINGS_DONE_KEY to
     * stop starting this task.
     */
    public static final String INSTALL_RUN_PING_KEY = "install_run_success";
    public static final String INSTALL_TOOLBAR_PING_KEY = "install_toolbar_success";
    public static final String INSTALL_NEW_USER_PING_KEY = "install_new_user_success";
    public static final String INSTALL_PINGS_DONE_KEY = "install_pings_done";
    
    private static final String TAG = "InstallPingTask";
    private final Context context;
    private final String systemId;
    final private long zoneId;
    final private long productId;
    private final String os;
    final private String installPingServer = "install-ping.example";
    /**
     * The arguments fill the placeholders in this order: server, systemId, zoneId for the path,
     * zoneId for uzid, then productId twice; the new-user template adds os at the end.
     */
    final private String installRunPing = "http://%s/installer-run/%s/verifier/xriderexe/%d/?sub_id=default&uzid=%d&pid=%d&pid=%d";
    final private String installTbiPing = "http://%s/tbi-ping/%s/verifier/xriderexe/%d/?sub_id=default&uzid=%d&pid=%d&pid=%d";
    final private String installNewUserPing = "http://%s/newuser-ping/%s/verifier/0/xriderexe/%d/0/?sub_id=default&uzid=%d&pid=%d&pid=%d&os=%s";
    
    private final SharedPreferences sharedPrefs;

    public InstallPingTask(Context context, String systemId, long zoneId, long productId, String os) {
        this.context = context;
        this.systemId = systemId;
        this.zoneId = zoneId;
        this.productId = productId;
        this.os = os;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // Makes each ping that hasn't succeeded yet; returns false on a network error
    @Override
    protected Boolean doInBackground(Void... unused) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        try {
            // Flags are read from the committed preferences, not from the editor, so each check
            // sees only what earlier runs saved.
            if (!sharedPrefs.getBoolean(INSTALL_RUN_PING_KEY,  false)) {
                
                Log.e(TAG, "Making run ping");
                // Installs client-run
                String clientRunURL = String.format(installRunPing, installPingServer, systemId, zoneId,
                        zoneId, productId, productId);
                // An IOException here skips the remaining pings, but the finally commit still
                // saves flags set earlier in this run.
                String clientRunResult = NetworkUtils.getStringFromURL(clientRunURL);
                if (clientRunResult != null) {
                    Log.e(TAG, clientRunResult);
                    editor.putBoolean(INSTALL_RUN_PING_KEY, true);
                }
            }
            
            if (!sharedPrefs.getBoolean(INSTALL_TOOLBAR_PING_KEY, false)) {
                
                Log.e(TAG, "Making tbi ping");
                // Tbi client-run
                String clientTbiURL = String.format(installTbiPing, installPingServer, systemId, zoneId, 
                        zoneId, productId, productId);
                String clientTbiResult = NetworkUtils.getStringFromURL(clientTbiURL);
                if (clientTbiResult != null) {
                    Log.e(TAG, clientTbiResult);
                    editor.putBoolean(INSTALL_TOOLBAR_PING_KEY, true);
                }
            }
            
            if (!sharedPrefs.getBoolean(INSTALL_NEW_USER_PING_KEY, false)) {
                
                Log.e(TAG, "Making user ping");
                // New user ping
                String newUserURL = String.format(installNewUserPing, installPingServer, systemId, zoneId, 
                        zoneId, productId, productId, os);
                String newUserResult = NetworkUtils.getStringFromURL(newUserURL);
                if (newUserResult != null) {
                    Log.e(TAG, newUserResult);
                    editor.putBoolean(INSTALL_NEW_USER_PING_KEY, true);
                }
            }
        }
        catch (IOException e) {
            // onPostExecute ignores this value and decides from the stored flags alone.
            return false;
        }
        finally {
            editor.commit();
        }
        
        return true;
    }

    @Override
    public void onPostExecute(Boolean success) {
        Log.e(TAG, "Done pings");
        // Runs on the main thread after doInBackground has committed, so these reads see this
        // run's results.
        if (sharedPrefs.getBoolean(INSTALL_RUN_PING_KEY, false) && 
            sharedPrefs.getBoolean(INSTALL_TOOLBAR_PING_KEY, false) &&
            sharedPrefs.getBoolean(INSTALL_NEW_USER_PING_KEY, false)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(INSTALL_PINGS_DONE_KEY, true);
            editor.commit();
        }
    }
}
