/*
 * Exercises TravelTime and the periodic travel check against a route server started as a separate
 * JVM once for the whole class. Each test launches a fresh host, optionally grants permissions and
 * sets a device location, then calls TravelTime methods through the bridge. Alarms are filtered by
 * their intent action, TRAVEL_CHECK or TRAVEL_LIVE, and compared with a few seconds of tolerance.
 * The plan tests also check that a completed check rewrites the pending Notifier leave reminder
 * and the live notification.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;

import cz.zaldetia.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** TravelTime and TravelRefresh against the route stand-in, with the location the host sets. */
@RunWith(RobolectricTestRunner.class)
public class TravelTimeTest {
    private static Process route;
    private Host host;
    private long now;

    @BeforeClass
    public static void routeServer() throws Exception {
        // Its own process, as bin/start runs it.
        String cp = System.getProperty("zaldetia.classes") + java.io.File.pathSeparator
                + new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("zaldetia.classpath")))).trim();
        route = new ProcessBuilder("java", "-cp", cp, "cz.zaldetia.stubs.RouteServer", "127.0.0.2", "443",
                System.getProperty("zaldetia.places"), System.getProperty("zaldetia.stand-ins") + "/server.p12")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test calls it before it has
        // started.
        new java.io.BufferedReader(new java.io.InputStreamReader(route.getInputStream())).readLine();
    }

    @AfterClass
    public static void stop() {
        route.destroy();
    }

    @Before
    public void launch() {
        host = new Host().launch(null);
        now = System.currentTimeMillis();
    }

    private JSONObject call(String method, String options) throws Exception {
        return host.call("TravelTime", method, options);
    }

    private void grantAll() {
        host.grant("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
                "android.permission.POST_NOTIFICATIONS");
        host.location(50.0875, 14.4213);
    }

    private List<Long> alarms(String action) {
        List<Long> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are told apart by the action of the intent saved in their PendingIntent.
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (action.equals(i.getAction())) out.add(a.getTriggerAtMs());
        }
        return out;
    }

    /** The one alarm of the action, which the app set from its own clock: near the expected time. */
    private void assertAlarm(String action, long expected) {
        List<Long> at = alarms(action);
        assertEquals(1, at.size());
        assertTrue(at + " vs " + expected, Math.abs(at.get(0) - expected) < 3000);
    }

    @Test
    public void permissionLadder() throws Exception {
        // Before any grant, status is prompt with always false, while here and live report true.
        assertEquals("{\"status\":\"prompt\",\"always\":false,\"here\":true,\"live\":true}", call("status", "{}").getJSONObject("data").toString());
        // requestAlways before foreground location is granted only reports the current prompt
        // state.
        assertEquals("{\"status\":\"prompt\",\"always\":false}", call("requestAlways", "{}").getJSONObject("data").toString());
        call("request", "{}");
        host.answer(true);
        assertEquals("granted", call("status", "{}").getJSONObject("data").getString("status"));
        call("requestAlways", "{}");
        host.answer(true);
        // Background access is requested after foreground access, and the second requestAlways
        // call then reports always true.
        assertEquals("{\"status\":\"granted\",\"always\":true}", call("requestAlways", "{}").getJSONObject("data").toString());
        assertEquals("{}", call("pushToken", "{}").getJSONObject("data").toString());
    }

    @Test
    public void hereAndEta() throws Exception {
        // Without a location permission, eta fails with code denied.
        assertEquals("denied", call("eta", "{\"to\":\"Prague Castle\"}").getJSONObject("error").getString("code"));
        host.grant("android.permission.ACCESS_COARSE_LOCATION");
        // With permission but no fix, here returns an empty object and eta fails with noLocation.
        assertEquals("{}", call("here", "{}").getJSONObject("data").toString());
        assertEquals("noLocation", call("eta", "{\"to\":\"Prague Castle\"}").getJSONObject("error").getString("code"));
        host.location(50.0875, 14.4213);
        assertEquals("{\"lat\":50.0875,\"lon\":14.4213}", call("here", "{}").getJSONObject("data").toString());
        JSONObject car = call("eta", "{\"to\":\"Prague Castle\"}").getJSONObject("data");
        // The destination matches regardless of case and leading whitespace, and changing the mode
        // changes the time but not the distance.
        JSONObject walk = call("eta", "{\"to\":\" prague castle\",\"mode\":\"walk\"}").getJSONObject("data");
        assertEquals(car.getInt("meters"), walk.getInt("meters"));
        assertTrue(car.getInt("meters") > 1500 && car.getInt("meters") < 2500);
        assertTrue(walk.getInt("seconds") > 5 * car.getInt("seconds"));
        assertEquals("notFound", call("eta", "{\"to\":\"Atlantis\"}").getJSONObject("error").getString("code"));
        // A blank destination is treated like an unknown place.
        assertEquals("notFound", call("eta", "{\"to\":\"  \"}").getJSONObject("error").getString("code"));
    }

    @Test
    public void planSchedulesChecksThatReTimeTheLeaveReminderAndLiveNotification() throws Exception {
        grantAll();
        long start = now + 2 * 3_600_000L;
        // Leave reminder 41 starts one hour before the start, and the plan item below refers to it
        // by the same id.
        host.call("Notifier", "schedule", "{\"notifications\":[{\"id\":41,\"title\":\"Leave\",\"at\":" + (start - 3_600_000L) + "}]}");
        call("setLive", "{\"item\":{\"key\":\"k\",\"title\":\"Castle\",\"start\":" + start + ",\"place\":\"Prague Castle\",\"mode\":\"walk\",\"lang\":\"en\"}}");
        call("setPlan", "{\"items\":[{\"id\":41,\"start\":" + start + ",\"place\":\"Prague Castle\",\"mode\":\"walk\",\"buffer\":10,\"lang\":\"en\"}]}");
        // With the start two hours ahead, the first check is armed 15 minutes from now.
        assertAlarm("cz.zaldetia.app.TRAVEL_CHECK", now + 15 * 60_000L);

        host.timeTo(now + 16 * 60_000L);
        long until = System.nanoTime() + 5_000_000_000L;
        while (alarms("cz.zaldetia.app.TRAVEL_CHECK").isEmpty() && System.nanoTime() < until) host.settle();
        JSONObject pending = host.call("Notifier", "getPending", "{}").getJSONObject("data").getJSONArray("notifications").getJSONObject(0);
        JSONObject walk = call("eta", "{\"to\":\"Prague Castle\",\"mode\":\"walk\"}").getJSONObject("data");
        // Leave time is start minus the 10-minute buffer plus the walk rounded up to whole
        // minutes; for example, a 1500 s walk gives 25 min, so leave is start minus 35 min.
        long leave = start - (10 + (long) Math.ceil(walk.getInt("seconds") / 60.0)) * 60_000L;
        assertEquals(leave, pending.getLong("at"));
        // The body begins with the walking minutes, recovered as the gap from leave to start minus
        // the 10-minute buffer.
        assertTrue(pending.getString("body").startsWith((leave - start) / -60_000 - 10 + " min on foot · starts "));
        Notification live = host.notification(999990).getNotification();
        assertTrue(live.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Leave at "));
        // After the check, exactly one further check is armed.
        assertEquals(1, alarms("cz.zaldetia.app.TRAVEL_CHECK").size());
    }

    @Test
    public void checkWaitsForTheWindowAndStopsWithoutTrips() throws Exception {
        long start = now + 5 * 3_600_000L;
        call("setPlan", "{\"items\":[{\"id\":1,\"start\":" + start + ",\"place\":\"Brno Main Station\"},{\"id\":2,\"start\":" + (now - 1000) + "}]}");
        // With the start five hours ahead, the check waits until three hours before it; item 2 has
        // already started and has no place, so it adds nothing.
        assertAlarm("cz.zaldetia.app.TRAVEL_CHECK", start - 3 * 3_600_000L);
        call("setPlan", "{\"items\":[]}");
        // An empty plan cancels the check alarm.
        assertEquals(List.of(), alarms("cz.zaldetia.app.TRAVEL_CHECK"));
    }

    @Test
    public void liveNotificationShowsLaterRedrawsOnlyWhileShownAndComesBackAfterBoot() throws Exception {
        host.grant("android.permission.POST_NOTIFICATIONS");
        long start = now + 3 * 3_600_000L;
        String item = "\"key\":\"k\",\"title\":\"Trip\",\"start\":" + start + ",\"leave\":" + (start - 3_600_000L) + ",\"minutes\":25,\"lang\":\"en\"";
        // With a future "show" time, nothing is posted yet; instead a TRAVEL_LIVE alarm is armed
        // for that time.
        call("setLive", "{\"item\":{" + item + ",\"show\":" + (now + 60_000) + "}}");
        assertNull(host.notification(999990));
        assertAlarm("cz.zaldetia.app.TRAVEL_LIVE", now + 60_000);
        host.timeTo(now + 60_000);
        // Without a mode, the text describes the trip by car.
        assertTrue(host.notification(999990).getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith("25 min by car"));

        // While shown, a new setLive redraws the notification with the new minutes.
        call("setLive", "{\"item\":{" + item.replace("\"minutes\":25", "\"minutes\":30") + "}}");
        assertTrue(host.notification(999990).getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith("30 min by car"));
        // After the notification is dismissed, setLive does not post it again.
        host.app.getSystemService(android.app.NotificationManager.class).cancel(999990);
        call("setLive", "{\"item\":{" + item + "}}");
        assertNull(host.notification(999990));

        // Boot posts the live notification again, and setLive with a null item removes it.
        host.boot();
        assertNotNull(host.notification(999990));
        call("setLive", "{\"item\":null}");
        assertNull(host.notification(999990));
    }
}
