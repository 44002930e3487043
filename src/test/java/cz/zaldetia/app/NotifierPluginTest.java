/*
 * Drives the Notifier plugin through the host's bridge and checks what Android is left with. Each
 * test launches a fresh host and builds notification JSON with the helpers. It then schedules,
 * advances time with timeTo, boots or taps buttons, and reads the results three ways: getPending,
 * the shadow AlarmManager's scheduled alarms, and the posted notifications. Button order matters
 * throughout: on a reminder, index 0 is Done, 1 is the one-hour postpone and 2 is tomorrow. Tests
 * also cross into WidgetBridge, whose takeDone and takeMoved queues receive what the notification
 * buttons record.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import cz.zaldetia.host.Host;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotifierPluginTest {
    private Host host;
    private long now;

    @Before
    public void launch() {
        host = new Host().launch(null);
        now = System.currentTimeMillis();
    }

    /**
     * Builds one scheduled item as JSON whose title and body are "T" and "B" followed by the id,
     * so the assertions can predict the shown text. The extra object carries the reminder id and a
     * due value, which reappear at the start of the strings queued by Done and Tomorrow.
     */
    private String item(int id, long at, String type, String reminderId) {
        return "{\"id\":" + id + ",\"title\":\"T" + id + "\",\"body\":\"B" + id + "\",\"at\":" + at
                + ",\"actionTypeId\":\"" + type + "\",\"extra\":{\"reminderId\":\"" + reminderId + "\",\"due\":\"2026-12-20\"}}";
    }

    private void schedule(String... items) throws Exception {
        host.call("Notifier", "schedule", "{\"notifications\":[" + String.join(",", items) + "]}");
    }

    private JSONArray pending() throws Exception {
        return host.call("Notifier", "getPending", "{}").getJSONObject("data").getJSONArray("notifications");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Joins the action titles, each followed by '|', so "A|B|" means two buttons in that order and
     * an empty string means none; the null check covers notifications built without actions.
     */
    private static String buttons(Notification n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; n.actions != null && i < n.actions.length; i++) b.append(n.actions[i].title).append('|');
        return b.toString();
    }

    @Test
    public void scheduleGetPendingCancel() throws Exception {
        // The second item has no "at", so only item 1 becomes pending and gets an alarm, and that
        // alarm fires at exactly the requested time.
        schedule(item(1, now + 60_000, "pam-reminder", "r1"), "{\"id\":2,\"title\":\"no time\"}");
        assertEquals(1, pending().length());
        assertEquals(1, alarms().size());
        assertEquals(now + 60_000, alarms().get(0).getTriggerAtMs());
        host.call("Notifier", "cancel", "{\"notifications\":[{\"id\":1}]}");
        assertEquals(0, pending().length());
        assertEquals(0, alarms().size());
    }

    @Test
    public void dueAlarmShowsButtonsOfItsTypeWithLabels() throws Exception {
        host.call("Notifier", "setLabels", "{\"done\":\"Done\",\"tomorrow\":\"\"}");
        // The travel item names a channel that does not exist, to exercise the fallback checked
        // below.
        JSONObject travel = new JSONObject(item(2, now + 1000, "pam-travel", "r2")).put("channelId", "missing");
        schedule(item(1, now + 1000, "pam-reminder", "r1"), travel.toString(), item(3, now + 1000, "other", "r3"));
        host.timeTo(now + 2000);
        Notification n = host.notification(1).getNotification();
        assertEquals("T1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("B1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The buttons depend on actionTypeId: a reminder gets three, a travel item one, and an
        // unknown type none.
        assertEquals("Done|Za hodinu|Zítra|", buttons(n));
        assertEquals("Navigovat|", buttons(host.notification(2).getNotification()));
        assertEquals("", buttons(host.notification(3).getNotification()));
        // A missing channel falls back to the reminders channel, which then exists.
        assertEquals("pam-reminders", host.notification(2).getNotification().getChannelId());
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("pam-reminders"));
        // Once their notifications are shown, due items no longer count as pending.
        assertEquals(0, pending().length());
    }

    @Test
    public void doneDropsPendingCopiesAndQueuesTheId() throws Exception {
        host.call("WidgetBridge", "addListener", "{\"eventName\":\"queued\"}");
        // Both items share reminder id r1, and item 5 is still an hour away, so it is both pending
        // and armed when Done is tapped.
        schedule(item(1, now + 1000, "pam-reminder", "r1"), item(5, now + 3_600_000, "pam-reminder", "r1"));
        host.timeTo(now + 2000);
        // Drains the messages sent to the page so far, so the next toPage holds only what the tap
        // caused.
        host.toPage();
        host.tapNotification(1, 0);
        // Done on item 1 removes its notification, and also drops item 5, which belongs to the
        // same reminder, along with its alarm.
        assertNull(host.notification(1));
        assertEquals(0, pending().length());
        assertEquals(0, alarms().size());
        assertTrue(host.toPage().get(0).startsWith("event WidgetBridge.queued"));
        JSONArray done = host.call("WidgetBridge", "takeDone", "{}").getJSONObject("data").getJSONArray("ids");
        assertTrue(done.getString(0).startsWith("r1|2026-12-20|"));
    }

    @Test
    public void tomorrowQueuesTheMove() throws Exception {
        schedule(item(1, now + 1000, "pam-reminder", "r1"));
        host.timeTo(now + 2000);
        host.tapNotification(1, 2);
        JSONArray moves = host.call("WidgetBridge", "takeMoved", "{}").getJSONObject("data").getJSONArray("moves");
        assertEquals(1, moves.length());
        assertTrue(moves.getString(0).startsWith("r1|2026-12-20|"));
        // takeMoved empties its queue, so a second call returns no moves.
        assertEquals(0, host.call("WidgetBridge", "takeMoved", "{}").getJSONObject("data").getJSONArray("moves").length());
    }

    @Test
    public void laterPostponesUnderAStableId() throws Exception {
        schedule(item(1, now + 1000, "pam-reminder", "ab"));
        host.timeTo(now + 2000);
        host.tapNotification(1, 1);
        JSONArray p = pending();
        assertEquals(1, p.length());
        // The postponed copy is stored under a fixed id instead of 1, and its time is the tap time
        // plus one hour, within 5 s of slack.
        assertEquals(803105, p.getJSONObject(0).getInt("id"));
        long at = p.getJSONObject(0).getLong("at");
        assertTrue(Math.abs(at - (System.currentTimeMillis() + 3_600_000)) < 5000);
        assertEquals(at, alarms().get(0).getTriggerAtMs());
        host.timeTo(at);
        // Postponing the postponed copy again still leaves exactly one pending item under the same
        // id, so repeated use replaces rather than piles up.
        host.tapNotification(803105, 1);
        assertEquals(1, pending().length());
        assertEquals(803105, pending().getJSONObject(0).getInt("id"));
    }

    @Test
    public void tapOpensTheAppWithTheItem() throws Exception {
        host.call("Notifier", "addListener", "{\"eventName\":\"action\"}");
        schedule(item(1, now + 1000, "pam-travel", "r1"));
        host.timeTo(now + 2000);
        host.toPage();
        host.tapNotification(1, 0);
        String event = host.toPage().get(0);
        // On a travel item, button 0 reaches the page as a Notifier.action event with actionId
        // pam-navigate that carries the item's id.
        assertTrue(event, event.startsWith("event Notifier.action {\"actionId\":\"pam-navigate\""));
        assertTrue(event.contains("\"id\":1"));
    }

    @Test
    public void bootReArmsFutureShowsRecentAndDropsOld() throws Exception {
        // The three items are one hour ahead, two hours past and thirteen hours past, covering
        // each branch of the boot handling.
        schedule(item(1, now + 3_600_000, "pam-reminder", "r1"), item(2, now - 2 * 3_600_000, "pam-reminder", "r2"),
                item(3, now - 13 * 3_600_000, "pam-reminder", "r3"));
        host.boot();
        // After boot, the future item is armed again at its original time, the two-hour-old one is
        // shown at once, and the thirteen-hour-old one is neither shown nor kept pending.
        assertEquals(now + 3_600_000, alarms().get(0).getTriggerAtMs());
        assertNotNull(host.notification(2));
        assertNull(host.notification(3));
        assertEquals(1, pending().length());
    }

    @Test
    public void autostartIsNoneOffXiaomiAndOpensItsSettingsPage() throws Exception {
        // Here autostart reports "none", yet openAutostart still starts the vendor's autostart
        // management activity.
        assertEquals("none", host.call("Notifier", "autostart", "{}").getJSONObject("data").getString("state"));
        host.call("Notifier", "openAutostart", "{}");
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", opened.getComponent().getClassName());
    }
}
