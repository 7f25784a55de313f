/*
 * Drives the install-referrer broadcast and the toolbar refresh against the PingServer, which
 * records every request the app makes. The tests then check what lands in the shared preferences
 * and which ping hosts were hit. Install pings are counted by host and checked for their zone
 * (uzid) and product (pid) parameters. Daily pings are counted separately.
 */
package com.ralbetro.privatebrowser;

import android.content.Intent;
import android.util.Base64;

import com.ralbetro.privatebrowser.application.Ferrum;
import com.ralbetro.privatebrowser.host.PingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends Device {

    /**
     * Clears the preferences before sending, so each call is handled as a first install. That is
     * why the second call in the bad-referrer test adds three install pings of its own.
     */
    private void installReferrer(String referrer) {
        prefs.edit().clear().commit();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", Base64.encodeToString(referrer.getBytes(), Base64.NO_WRAP));
        app.sendBroadcast(intent);
        idle(100);
    }

    /** Counts the install pings received, checking each one's zone and product. */
    private int installPings(long zone) {
        int count = 0;
        for (URI request : pingServer.getRequests()) {
            if (request.getHost().equals("install-ping.example")) {
                assertEquals(String.valueOf(zone), PingServer.parameter(request, "uzid"));
                assertEquals("2422", PingServer.parameter(request, "pid"));
                count++;
            }
        }
        return count;
    }

    @Test
    public void installReferrerIsStoredAndPinged() {
        // The referrer has four fields split by "::": the adult flag, the URL-encoded referrer, a
        // timestamp in seconds and the parent zone. They show up below as adult_referrer 1,
        // referrer "ref id", playstore_timestamp and parent_zone 555.
        long seconds = System.currentTimeMillis() / 1000L;
        installReferrer("1::ref%20id::" + seconds + "::555");
        assertEquals(1, prefs.getInt("adult_referrer", 0));
        assertEquals("ref id", prefs.getString("referrer", null));
        assertEquals(seconds, prefs.getLong("playstore_timestamp", 0));
        assertEquals(555L, prefs.getLong("parent_zone", 0));
        assertTrue(prefs.getBoolean("first_run", false));
        // Three install pings are sent, each tagged with the parent zone 555 taken from the
        // referrer.
        assertEquals(3, installPings(555));
        assertTrue(prefs.getBoolean("install_pings_done", false));
    }

    @Test
    public void badReferrerFallsBackToTheDefaultZone() {
        // A non-numeric first field and a referrer with only three fields both fall back to zone
        // 61343442. Two wiped installs of three pings each make six.
        installReferrer("x::ref::1::555");
        installReferrer("1::ref::1");
        assertEquals(6, installPings(61343442));
        assertTrue(prefs.getBoolean("first_run", false));
    }

    @Test
    public void failedPingsAreNotMarkedDone() {
        // With the server stopped, the proxied pings fail, so neither success flag may be written.
        pingServer.stop();
        installReferrer("1::ref::1::555");
        assertFalse(prefs.getBoolean("install_run_success", false));
        assertFalse(prefs.getBoolean("install_pings_done", false));
    }

    @Test
    public void toolbarClickLooksUpTheZoneThenPings() {
        start();
        // While offline, the refresh click reaches no host at all.
        network(false);
        click(main, R.id.toolbar_refresh);
        assertTrue(pingServer.getRequests().isEmpty());

        network(true);
        click(main, R.id.toolbar_refresh);
        // The first online click fetches the zone. PingServer answers the gz.php lookup with
        // parent_zone plus one, so the default 61343442 becomes 61343443.
        assertEquals(61343443, prefs.getInt("zoneid", -1));
        click(main, R.id.toolbar_refresh);
        URI daily = null;
        for (URI request : pingServer.getRequests()) {
            if (request.getHost().equals("dau-ping.example")) daily = request;
        }
        assertEquals("61343443", PingServer.parameter(daily, "zoneid"));
        assertEquals("2422", PingServer.parameter(daily, "pid"));
        // cid comes from PingServer's country answer, which is the JVM default locale's country,
        // so this line expects that locale to be US.
        assertEquals("US", PingServer.parameter(daily, "cid"));
        assertEquals(String.valueOf(prefs.getLong("frt", -1)), PingServer.parameter(daily, "frt"));
        assertEquals(3, installPings(61343443));

        // Once a day
        click(main, R.id.toolbar_refresh);
        // A further click on the same day adds no second daily ping.
        assertEquals(1, dailyPings());
    }

    /**
     * Counts requests to the daily-ping host, whatever their parameters.
     */
    private int dailyPings() {
        int count = 0;
        for (URI request : pingServer.getRequests()) {
            if (request.getHost().equals("dau-ping.example")) count++;
        }
        return count;
    }

    @Test
    public void failedCountryLookupSendsNoDailyPing() {
        // Refusing the country host makes PingServer answer it with 503.
        pingServer.refuse("countrylookup-a.akamaihd.net");
        start();
        click(main, R.id.toolbar_refresh);
        click(main, R.id.toolbar_refresh);
        assertEquals(0, dailyPings());
        // When the lookup fails, no ping date is stored.
        assertFalse(prefs.contains("lastPingDate"));
    }

    @Test
    public void analyticsTrackerIsSetUpAtStart() {
        // Only application creation has run here, so these fields must be set while the
        // application starts, not by an activity.
        assertNotNull(Ferrum.analytics);
        assertNotNull(Ferrum.tracker);
    }
}
