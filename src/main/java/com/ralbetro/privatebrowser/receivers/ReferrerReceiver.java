/*
 * Handles the Play Store install-referrer broadcast: it marks first run in the default shared
 * preferences, decodes the referrer extra, starts an InstallPingTask with this device's MD5 id and
 * a parent zone, and stores the parsed referrer fields. The decoded referrer is "::"-separated
 * text whose first four fields are an integer flag, a URL-encoded id, a timestamp and a parent
 * zone. A missing, short or unparseable referrer falls back to the default parent zone. The editor
 * is committed in the finally block, so the first-run flag is saved on every path past the action
 * check.
 */
package com.ralbetro.privatebrowser.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.ralbetro.privatebrowser.tasks.InstallPingTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Receives the Install Referrer intent sent by Google Play
 */
public class ReferrerReceiver  extends BroadcastReceiver {
    private static final String TAG = "ReferrerReceiver";
    private static final String DOUBLE_COLON = "::";
    
    /**
     * PRODUCT_ID and OS go into every install ping this receiver starts; PARENT_ZONE is the
     * fallback zone and has the same value as DAUPinger's DEFAULT_PARENT_ZONE.
     */
    private static final long PRODUCT_ID = 2422L;
    private static final long PARENT_ZONE = 61343442L;
    private static final String OS = "Android";

    /**
     * @param context   The context in which the receiver is running
     * @param intent    The intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
        Log.i(TAG, "Received install referrer broadcast.");

        // The action is compared ignoring case; a null intent or any other action returns before
        // any preference is touched.
        if (intent == null || !"com.android.vending.INSTALL_REFERRER"
                .equalsIgnoreCase(intent.getAction())) {
            return;
        }

        // Flag the first run of the app
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only staged here; it is written by the commit in the finally block, together with any
        // referrer fields.
        editor.putBoolean("first_run", true);

        String referrerString = intent.getStringExtra("referrer");

        try {
            if (referrerString != null) {
                // Invalid Base64 throws IllegalArgumentException, which the catch below turns into
                // a default-zone ping.
                String decodedReferrerString = new String(Base64.decode(referrerString, Base64.DEFAULT));
                // Example: a decoded "1::a%20b::1700::42" splits into four parts, giving flag 1,
                // id "a b", timestamp 1700 and parent zone 42.
                String[] referrerValues = decodedReferrerString.split(DOUBLE_COLON);
                
                // Incomplete referrer data: fall back to the default parent zone
                if (referrerValues.length < 4) {
                    new InstallPingTask(context, getMD5Id(context), PARENT_ZONE, PRODUCT_ID, OS).execute();
                    return;
                }
                
                // A non-numeric field throws NumberFormatException, a subclass of
                // IllegalArgumentException, so it takes the same fallback path.
                int adultFlag = Integer.parseInt(referrerValues[0]);
                String referrerId = URLDecoder.decode(referrerValues[1], "UTF-8");
                long timestamp = Long.parseLong(referrerValues[2]);
                long parentZone = Long.parseLong(referrerValues[3]);
                Log.i(TAG, "Referrer: " + referrerId);

                // Make the install ping
                new InstallPingTask(context, getMD5Id(context), parentZone, PRODUCT_ID, OS).execute();
                
                // Store the referrer data
                editor.putInt("adult_referrer", adultFlag);
                editor.putString("referrer", referrerId);
                editor.putLong("playstore_timestamp", timestamp);
                editor.putLong("parent_zone", parentZone);
            } else {
                // If no install referrer, make the install ping with the default parent zone
                new InstallPingTask(context, getMD5Id(context), PARENT_ZONE, PRODUCT_ID, OS).execute();
            }
        }
        catch (UnsupportedEncodingException e) {
            
        }
        catch (IllegalArgumentException e) {
            // Malformed referrer data: fall back to the default parent zone
            Log.w(TAG, "Malformed install referrer.", e);
            new InstallPingTask(context, getMD5Id(context), PARENT_ZONE, PRODUCT_ID, OS).execute();
        }
        finally {
            editor.commit();
        }
    }
    
    /**
     * Hashes the ANDROID_ID string with MD5 and returns it as 32 lowercase hex characters; if MD5
     * is unavailable the result stays at its initial value.
     */
    public static String getMD5Id(Context context)
    {
        String md5Id = "";
        try {
            String systemId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] buffer = systemId.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(buffer);
            byte[] messageDigestMD5 = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < messageDigestMD5.length; i++) {
                // OR-ing 0x100 forces a three-digit hex string, so substring(1, 3) keeps a
                // zero-padded byte; for example 0x0A becomes "10a" and then "0a".
                stringBuffer.append(Integer.toHexString(messageDigestMD5[i] & 0xFF | 0x100).substring(1, 3));
            }
            md5Id = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return md5Id;
    }
}
