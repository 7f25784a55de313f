/*
 * Sends at most one daily-active-user ping per UTC day once a zone id is known. fireDAUPing checks
 * the cached zone id, the "firingDAUPing" in-progress flag, the "lastPingDate" preference and
 * network availability, then starts FireDAUPingTask and, until the install pings are done, an
 * InstallPingTask for the same zone. The zone id is fetched lazily: getFiftyZone returns the
 * cached value or -1, and when it is -1 and a network is present it starts RequestZoneIdTask to
 * store it, so an early call may send nothing and a later call sends the ping. All state lives in
 * the default shared preferences that ReferrerReceiver and InstallPingTask also use.
 */
package com.ralbetro.privatebrowser.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralbetro.privatebrowser.receivers.ReferrerReceiver;
import com.ralbetro.privatebrowser.tasks.InstallPingTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DAUPinger {
  private static final long DEFAULT_PARENT_ZONE = 61343442L;
  private String dauPingZoneURLTemplate = "http://zone-lookup.example//tb/gz.php?keyset_id=%s&pub=%d&parent_zone=%d&is_date";
  /**
   * Day-level format; formatting a time and parsing it back drops the time of day, so comparisons
   * below compare whole UTC days.
   */
  private String dateFormatString = "dd MM, yyyy";
  private int publisherId = 3305;
  private int productId = 2422;
  private SharedPreferences sharedPreferences;

  private SimpleDateFormat dateFormat;
  private Context context;
  private long parentZone;

  public DAUPinger(Context context) {
    this.context = context;
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    // "frt" holds the first-run time in Unix seconds; -1 means absent, so it is written once and
    // then reused in every DAU ping.
    if (sharedPreferences.getLong("frt", -1) == -1) {
      long frt = System.currentTimeMillis() / 1000L;
      sharedPreferences.edit().putLong("frt", frt).commit();
    }
    dateFormat = new SimpleDateFormat(dateFormatString);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    // "parent_zone" is stored by ReferrerReceiver from the install referrer; otherwise the default
    // is used.
    parentZone = sharedPreferences.getLong("parent_zone", DEFAULT_PARENT_ZONE);
  }
  
  /**
   * Clears the in-progress flag so the next fireDAUPing call is not blocked by it.
   */
  public void resetFiringDAUPing() {
    sharedPreferences.edit().putBoolean("firingDAUPing", false).commit();
  }

  public void fireDAUPing() {
    int zoneid = getFiftyZone();
    boolean isFiring = sharedPreferences.getBoolean("firingDAUPing", false);
    String pingDateString = sharedPreferences.getString("lastPingDate", "");
    // No stored date means no successful ping yet, so a ping is due.
    boolean pingReady = pingDateString.isEmpty();
    
    if (!pingDateString.isEmpty()) {
      try {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Truncates now to midnight UTC; 15:30 on day 5 becomes 00:00 on day 5, which is after a
        // lastPing of day 4 but equal to, not after, a lastPing of day 5.
        now.setTime(dateFormat.parse(dateFormat.format(new Date())));
        
        Calendar lastPing = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        lastPing.setTime(dateFormat.parse(pingDateString));
        
        pingReady = now.after(lastPing);
        
        Log.e("DAUPinger","Last ping: " + lastPing.toString());
      }
      catch (ParseException e) {
        // pingReady stays false here, so an unparseable stored date blocks the ping.
        Log.e("ParsePingDate", e.toString());
      }
    }
    
    if (zoneid != -1 && !isFiring && pingReady &&
        NetworkUtils.hasNetworkConnection(context)) {
      new FireDAUPingTask().execute();
      
      // The install pings use the looked-up zone id here, while ReferrerReceiver passes the parent
      // zone.
      if (!sharedPreferences.getBoolean(InstallPingTask.INSTALL_PINGS_DONE_KEY, false)) {
        new InstallPingTask(context, ReferrerReceiver.getMD5Id(context), zoneid, productId, "Android").execute();
      }
    }
  }

  private String getDAUHost() throws IOException {
    return "dau-ping.example";
  }

  /**
   * Returns the trimmed body of the country lookup; a null body becomes an IOException, which
   * makes the DAU ping fail.
   */
  private String getCID() throws IOException {
    String loaderDataURL = "http://countrylookup-a.akamaihd.net/";
    String response = NetworkUtils.getStringFromURL(loaderDataURL);
    if (response == null) {
      throw new IOException("No country from " + loaderDataURL);
    }
    return response.trim();
  }
  
  /**
   * Returns the cached zone id or -1; the lookup it may start is asynchronous, so its result only
   * shows up on a later call.
   */
  public int getFiftyZone() {
    
    int zoneid = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("zoneid", -1);
    
    if (zoneid == -1 && NetworkUtils.hasNetworkConnection(context)) {
      String keysetId = "";
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      
      try {
        // keysetId is today's UTC date in year-month-day form.
        keysetId = URLEncoder.encode(format.format(new Date()), "UTF-8");
      }
      catch (UnsupportedEncodingException e) {}

      // Read again rather than taken from the field, since the receiver may store a parent zone
      // after this object was built.
      long pZone = PreferenceManager.getDefaultSharedPreferences(this.context).getLong("parent_zone", parentZone);
      
      String url = String.format(dauPingZoneURLTemplate, keysetId, publisherId, pZone);
      new RequestZoneIdTask().execute(url);
    }
    
    return zoneid;
  }

  /**
   * Expects a body of the form ({...}); and matches() needs the whole trimmed body to fit, so
   * "({\"zoneid\":7});" yields the JSON object and returns 7.
   */
  private int getZoneidFromURL(String urlString) throws IOException, JSONException {
    String response = NetworkUtils.getStringFromURL(urlString);

    /* Strip the "(...);" wrapper around the JSON object */
    Pattern p = Pattern.compile("\\((.*)\\);");
    Matcher m = p.matcher(response.trim());

    String json = null;

    if (m.matches()) {
      json = m.group(1);
    }

    JSONObject hostData = new JSONObject(json);
    
    return hostData.getInt("zoneid");
  }

  /**
  *  Sends the daily ping.
  *  Returns false if the request fails.
  */
  private class FireDAUPingTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected void onPreExecute() {
      // Set on the main thread before the background work starts, so a second fireDAUPing call in
      // the meantime sees it and does not start another ping.
      sharedPreferences.edit().putBoolean("firingDAUPing", true).commit();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        
        String dauHost = getDAUHost();
        
        String dauPingURLTemplate = "http://%s/?zoneid=%d&pid=%d&cid=%s&frt=%d&cachebreaker=%d";

        String cid = getCID();        
        long frt = sharedPreferences.getLong("frt", -1);  
        // Reads the cached value; fireDAUPing starts this task only when that value is not -1.
        int zoneid = getFiftyZone();
        long now = System.currentTimeMillis() / 1000L; // Unix time in seconds since 1970 (not milliseconds)
        
        String dauPingURL = String.format(dauPingURLTemplate, dauHost, zoneid, productId, cid, frt, now);
        
        String result=NetworkUtils.getStringFromURL(dauPingURL);
        if (result == null) {
          return false;
        }
        Log.e("result",result);
        
        return true;
      }
      catch (IOException e) {
        Log.e("SendDAUPing", e.toString());
        return false;
      }
      finally {
        // Cleared whether or not the ping worked; since lastPingDate is written only on success, a
        // failed ping can be retried the same day.
        sharedPreferences.edit().putBoolean("firingDAUPing", false).commit();
      }
    }
    
    @Override
    protected void onPostExecute(Boolean success) {
      if (success) {
        // Stores today's UTC day, which fireDAUPing compares against to allow the next ping only
        // on a later day.
        sharedPreferences.edit().putString("lastPingDate", dateFormat.format(new Date())).commit();
      }
    }
  }
 
  /**
  *  Looks up the zone id and stores it in the preferences
  */
  private class RequestZoneIdTask extends AsyncTask<String, Void, Integer> {

    @Override
    protected Integer doInBackground(String... urls) {
      // -1 stands for failure; any exception leaves it, onPostExecute then stores nothing, and the
      // next getFiftyZone call requests the zone again.
      int zoneIdResult = -1;
      try {
        zoneIdResult = getZoneidFromURL(urls[0]);
      } 
      catch (Exception e) {}
      
      return zoneIdResult;
    }
    
    @Override
    protected void onPostExecute(Integer zoneid) {
      
      if (zoneid != -1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("zoneid", zoneid);
        editor.commit();
      }
    }
  }

}
