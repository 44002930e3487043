/*
 * Checks the UrgentAlarms plugin: its permission status, syncing reminders into AlarmManager alarm
 * clocks, and the ringing notification's Stop and Snooze buttons. Each test launches a fresh host
 * and sends sync with reminders whose times are ISO instants. The tests then read the shadow
 * AlarmManager, the "zaldetia.urgent" preferences where the snooze length is stored, and the
 * notification posted when time reaches an alarm. A later sync replaces the armed set.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;

import cz.zaldetia.host.Host;

import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UrgentAlarmsPluginTest {
    private Host host;
    private long now;

    @Before
    public void launch() {
        host = new Host().launch(null);
        now = System.currentTimeMillis();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static String alarm(String id, long at) {
        // The time is sent as an ISO-8601 instant string, not as epoch milliseconds.
        return "{\"reminderId\":\"" + id + "\",\"title\":\"Title " + id + "\",\"at\":\"" + Instant.ofEpochMilli(at) + "\"}";
    }

    private String status() throws Exception {
        return host.call("UrgentAlarms", "status", "{}").getJSONObject("data").getString("status");
    }

    @Test
    public void statusNeedsNotificationsAndExactAlarms() throws Exception {
        // Status becomes granted only when notifications and exact alarms are both granted.
        assertEquals("denied", status());
        host.grant("android.permission.POST_NOTIFICATIONS");
        assertEquals("denied", status());
        host.grant("android.permission.SCHEDULE_EXACT_ALARM");
        assertEquals("granted", status());
        assertEquals("granted", host.call("UrgentAlarms", "request", "{}").getJSONObject("data").getString("status"));
    }

    @Test
    public void syncArmsFutureAlarmClocksAndCancelsOldOnes() throws Exception {
        host.grant("android.permission.SCHEDULE_EXACT_ALARM");
        StringBuilder list = new StringBuilder(alarm("past", now - 60_000));
        // One past reminder and 41 future ones, a minute apart.
        for (int i = 0; i < 41; i++) list.append(',').append(alarm("a" + i, now + (i + 1) * 60_000L));
        host.call("UrgentAlarms", "sync", "{\"alarms\":[" + list + "],\"lang\":\"en\",\"snoozeMinutes\":500}");
        // The past reminder is not armed, and only 40 of the 41 future ones are, each as an alarm
        // clock.
        assertEquals(40, alarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) assertNotNull(a.getAlarmClockInfo());
        // A snooze length of 500 is stored as 240, and the later 0 is stored as 1.
        assertEquals(240, host.app.getSharedPreferences("zaldetia.urgent", 0).getInt("snoozeMinutes", 0));

        host.call("UrgentAlarms", "sync", "{\"alarms\":[" + alarm("b", now + 3_600_000) + "],\"snoozeMinutes\":0}");
        // The second sync leaves only its own reminder armed, cancelling the earlier 40.
        assertEquals(1, alarms().size());
        assertEquals(now + 3_600_000, alarms().get(0).getTriggerAtMs());
        assertEquals(1, host.app.getSharedPreferences("zaldetia.urgent", 0).getInt("snoozeMinutes", 0));
    }

    @Test
    public void ringStopSnoozeAndBoot() throws Exception {
        host.grant("android.permission.SCHEDULE_EXACT_ALARM", "android.permission.USE_FULL_SCREEN_INTENT");
        host.call("UrgentAlarms", "sync", "{\"alarms\":[" + alarm("r1", now + 60_000) + "],\"lang\":\"en\",\"snoozeMinutes\":5}");
        host.timeTo(now + 61_000);
        // The notification id comes from the reminder id's hash: the remainder mod 900 lies
        // between -899 and 899, its absolute value between 0 and 899, so ids fall in 6000–6899.
        int id = Math.abs("r1".hashCode() % 900) + 6000;
        Notification n = host.notification(id).getNotification();
        assertEquals("Title r1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Urgent reminder", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("Snooze", n.actions[1].title.toString());
        assertNotNull(n.fullScreenIntent);
        assertEquals("pam-alarms", n.getChannelId());

        // Snooze (button 1) removes the notification and arms one alarm about five minutes from
        // the tap.
        host.tapNotification(id, 1);
        assertNull(host.notification(id));
        assertEquals(1, alarms().size());
        long again = alarms().get(0).getTriggerAtMs();
        assertTrue(Math.abs(again - (System.currentTimeMillis() + 5 * 60_000)) < 5000);
        host.timeTo(again);
        assertNotNull(host.notification(id));
        // Stop (button 0) removes the notification.
        host.tapNotification(id, 0);
        assertNull(host.notification(id));

        // Boot re-arms what is still in the future.
        host.call("UrgentAlarms", "sync", "{\"alarms\":[" + alarm("r2", now + 3_600_000) + "]}");
        // The sync before boot leaves only r2, and boot arms it again at its original time.
        host.boot();
        assertEquals(1, alarms().size());
        assertEquals(now + 3_600_000, alarms().get(0).getTriggerAtMs());
    }
}
