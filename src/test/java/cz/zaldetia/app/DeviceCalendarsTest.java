/*
 * Checks the DeviceCalendars plugin through a launched Host, with calendar, event and reminder
 * rows inserted straight into the calendar provider URIs. Calendar ids reach the page prefixed
 * with dc. An occurrence id is the event's row id, a bar and the occurrence date, and save and
 * remove take that form. The tests cover which calendar is the default and how calendars are
 * listed and labelled. They cover how recurrence rules expand into occurrences between from and
 * to, and how this, future and all spans edit or remove occurrences. They also cover what happens
 * without permission and when provider changes are reported to the page.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.zaldetia.host.Host;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DeviceCalendars and CalendarWriter against the calendar provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarsTest {
    private Host host;

    @Before
    public void launch() {
        host = new Host().launch(null);
    }

    private void grant() {
        // Both calendar permissions are needed; the tests read and write.
        host.grant("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
    }

    /**
     * access is calendar_access_level (700 owner, 200 read only) and primary and visible are 1 or
     * 0. The ARGB colour 0xFF336699 is listed with its alpha dropped as #336699. The new row id is
     * the last path segment of the returned URI.
     */
    private long calendar(String name, int access, int primary, int visible, String owner) throws Exception {
        JSONObject v = new JSONObject().put("calendar_displayName", name).put("calendar_color", 0xFF336699)
                .put("account_name", "me@example.com").put("account_type", "com.google").put("ownerAccount", owner)
                .put("calendar_access_level", access).put("isPrimary", primary).put("visible", visible);
        return Long.parseLong(host.insert("content://com.android.calendar/calendars", v).getLastPathSegment());
    }

    /**
     * Local date-times are read in the system zone, so expected dates hold whatever zone the run
     * uses.
     */
    private static long at(String localDateTime) {
        return LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * more is raw JSON member text such as duration and rrule; the calendar, title, start and time
     * zone are put over it afterwards, so they win on a clash.
     */
    private long event(long cal, String title, String start, String more) throws Exception {
        JSONObject v = new JSONObject("{" + more + "}").put("calendar_id", cal).put("title", title).put("dtstart", at(start))
                .put("eventTimezone", ZoneId.systemDefault().getId());
        return Long.parseLong(host.insert("content://com.android.calendar/events", v).getLastPathSegment());
    }

    private JSONObject call(String method, String options) throws Exception {
        return host.call("DeviceCalendars", method, options);
    }

    /**
     * from and to are yyyy-MM-dd dates, both inclusive, as the single-day queries show.
     */
    private JSONArray events(String from, String to) throws Exception {
        return call("events", "{\"from\":\"" + from + "\",\"to\":\"" + to + "\"}").getJSONObject("data").getJSONArray("events");
    }

    /**
     * All-day events have no start, so they shrink to title and date.
     */
    private static List<String> summary(JSONArray events) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            out.add(e.getString("title") + " " + e.getString("date") + (e.has("start") ? " " + e.getString("start") + "-" + e.getString("end") : ""));
        }
        return out;
    }

    @Test
    public void calendarsAndTheDefaultOne() throws Exception {
        // Traced: Hidden is invisible and Shared is read only, so the first default is Work though
        // it is not primary; once the primary, visible, owned Home exists it wins.
        grant();
        calendar("Hidden", 700, 1, 0, "me@example.com");
        calendar("Shared", 200, 1, 1, "me@example.com");
        long work = calendar("Work", 700, 0, 1, "me@example.com");
        assertEquals("dc" + work, call("defaultCalendar", "{}").getJSONObject("data").getString("id"));
        long home = calendar("Home", 700, 1, 1, "me@example.com");
        calendar("calendar_displayname_birthday", 700, 0, 1, "x");
        calendar("calendar_displayname_local", 700, 0, 1, "x");
        calendar("Contacts", 700, 0, 1, "me#contacts@group.v.calendar.google.com");
        assertEquals("dc" + home, call("defaultCalendar", "{}").getJSONObject("data").getString("id"));

        JSONArray cals = call("calendars", "{}").getJSONObject("data").getJSONArray("calendars");
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < cals.length(); i++) {
            JSONObject c = cals.getJSONObject(i);
            seen.add(c.getString("title") + "|" + c.getString("source") + "|" + c.getBoolean("editable") + "|" + c.getBoolean("birthday"));
            assertEquals("#336699", c.getString("color"));
        }
        // Sorted by the provider's display names, raw ones included.
        assertEquals(List.of("Contacts|me@example.com|false|true", "Hidden|me@example.com|true|false",
                "Home|me@example.com|true|false", "Shared|me@example.com|false|false", "Work|me@example.com|true|false",
                "Birthdays||false|true", "On this device||true|false"), seen);
    }

    @Test
    public void eventsExpandRulesApplyExceptionsAndCarryAlerts() throws Exception {
        grant();
        long cal = calendar("Work", 700, 1, 1, "me@example.com");
        // 2027-03-01 is a Monday, so this rule yields 3, 8 and 10 March after the 1 March start.
        long weekly = event(cal, "Standup", "2027-03-01T09:00", "\"duration\":\"PT900S\",\"rrule\":\"FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4\"");
        // Second Tuesdays up to the end of April: 9 March and 13 April; UNTIL leaves out May.
        event(cal, "Review", "2027-03-09T14:00", "\"duration\":\"PT3600S\",\"rrule\":\"FREQ=MONTHLY;BYDAY=2TU;UNTIL=20270430T235959Z\"");
        // dtend is two days on, midnight 4 March, so the trip covers 2 and 3 March.
        long trip = event(cal, "Trip", "2027-03-02T00:00", "\"allDay\":1,\"dtend\":" + (at("2027-03-02T00:00") + 2 * 86_400_000L));
        // Reminder minutes: 60 and 10 for the standup, and 900 for the trip.
        host.insert("content://com.android.calendar/reminders", new JSONObject("{\"event_id\":" + weekly + ",\"minutes\":60}"));
        host.insert("content://com.android.calendar/reminders", new JSONObject("{\"event_id\":" + weekly + ",\"minutes\":10}"));
        host.insert("content://com.android.calendar/reminders", new JSONObject("{\"event_id\":" + trip + ",\"minutes\":900}"));

        // One occurrence moved, another cancelled, both through the plugin.
        call("save", "{\"id\":\"" + weekly + "|2027-03-03\",\"calendar\":\"dc" + cal + "\",\"date\":\"2027-03-03\",\"start\":\"11:00\",\"end\":\"11:30\",\"span\":\"this\"}");
        call("remove", "{\"id\":\"" + weekly + "|2027-03-08\",\"span\":\"this\"}");

        JSONArray list = events("2027-03-01", "2027-05-31");
        assertEquals(List.of("Standup 2027-03-01 09:00-09:15", "Trip 2027-03-02", "Standup 2027-03-03 11:00-11:30",
                "Review 2027-03-09 14:00-15:00", "Standup 2027-03-10 09:00-09:15", "Review 2027-04-13 14:00-15:00"), summary(list));
        JSONObject standup = list.getJSONObject(0);
        // Days count from Monday as 0, so MO,WE becomes [0,2]; COUNT stays the original 4 despite
        // the exception.
        assertEquals("{\"n\":1,\"unit\":\"week\",\"days\":[0,2],\"count\":4}", standup.getJSONObject("rule").toString());
        assertEquals("2027-03-01", standup.getString("seriesStart"));
        // The shorter lead comes first: 10 minutes is alert and 60 is alert2.
        assertEquals("m10", standup.getString("alert"));
        assertEquals("m60", standup.getString("alert2"));
        JSONObject trips = list.getJSONObject(1);
        assertTrue(trips.getBoolean("allDay"));
        // endDate is the last day covered, one before the exclusive dtend.
        assertEquals("2027-03-03", trips.getString("endDate"));
        // 900 minutes before midnight of 2 March is 09:00 on 1 March, written as one day before at
        // 09:00.
        assertEquals("d1@09:00", trips.getString("alert"));
        JSONObject review = list.getJSONObject(3);
        assertEquals("{\"n\":1,\"unit\":\"month\",\"by\":\"weekday\",\"nth\":2}", review.getJSONObject("rule").toString());
        // The rule's UNTIL is given back as a plain date.
        assertEquals("2027-04-30", review.getString("until"));
        // A calendars filter narrows the result to one calendar; an unknown dc99 gives none.
        assertEquals(List.of("Standup 2027-03-10 09:00-09:15"), summary(
                new JSONObject("{\"e\":" + call("events", "{\"from\":\"2027-03-10\",\"to\":\"2027-03-10\",\"calendars\":[\"dc" + cal + "\"]}")
                        .getJSONObject("data").getJSONArray("events") + "}").getJSONArray("e")));
        assertEquals(0, call("events", "{\"from\":\"2027-03-10\",\"to\":\"2027-03-10\",\"calendars\":[\"dc99\"]}")
                .getJSONObject("data").getJSONArray("events").length());
    }

    @Test
    public void saveEditsOneFutureOrAllOccurrences() throws Exception {
        grant();
        long cal = calendar("Work", 700, 1, 1, "me@example.com");
        // An every-second-day rule with five occurrences: 1, 3, 5, 7 and 9 March. The reply id has
        // the form row id, bar, date, and its first part is kept as series.
        String id = call("save", "{\"calendar\":\"dc" + cal + "\",\"title\":\"Gym\",\"date\":\"2027-03-01\",\"start\":\"18:00\",\"end\":\"19:00\","
                + "\"setRule\":true,\"rule\":{\"unit\":\"day\",\"n\":2,\"count\":5},\"alert\":\"m15\"}").getJSONObject("data").getString("id");
        String series = id.split("\\|")[0];
        assertEquals(List.of("Gym 2027-03-01 18:00-19:00", "Gym 2027-03-03 18:00-19:00", "Gym 2027-03-05 18:00-19:00",
                "Gym 2027-03-07 18:00-19:00", "Gym 2027-03-09 18:00-19:00"), summary(events("2027-03-01", "2027-03-31")));
        assertEquals("m15", events("2027-03-01", "2027-03-01").getJSONObject(0).getString("alert"));

        // future from 5 March splits the series: earlier occurrences keep Gym, and from 5 March on
        // they read Run.
        call("save", "{\"id\":\"" + series + "|2027-03-05\",\"calendar\":\"dc" + cal + "\",\"title\":\"Run\",\"date\":\"2027-03-05\","
                + "\"start\":\"18:00\",\"end\":\"19:00\",\"span\":\"future\"}");
        assertEquals(List.of("Gym 2027-03-01 18:00-19:00", "Gym 2027-03-03 18:00-19:00", "Run 2027-03-05 18:00-19:00",
                "Run 2027-03-07 18:00-19:00", "Run 2027-03-09 18:00-19:00"), summary(events("2027-03-01", "2027-03-31")));

        // An all edit made on the 3 March occurrence moves it to the 4th, shifting the whole Gym
        // part by a day and setting 07:00-08:00. The Run part, now its own series, stays as it is.
        call("save", "{\"id\":\"" + series + "|2027-03-03\",\"calendar\":\"dc" + cal + "\",\"date\":\"2027-03-04\",\"start\":\"07:00\","
                + "\"end\":\"08:00\",\"span\":\"all\"}");
        assertEquals(List.of("Gym 2027-03-02 07:00-08:00", "Gym 2027-03-04 07:00-08:00", "Run 2027-03-05 18:00-19:00",
                "Run 2027-03-07 18:00-19:00", "Run 2027-03-09 18:00-19:00"), summary(events("2027-03-01", "2027-03-31")));
        // No occurrence on that day: the series stays as it is.
        assertFalse(call("save", "{\"id\":\"" + series + "|2027-03-03\",\"calendar\":\"dc" + cal + "\",\"date\":\"2027-03-03\",\"start\":\"07:00\","
                + "\"end\":\"08:00\",\"span\":\"future\"}").getBoolean("success"));

        long single = event(cal, "Call", "2027-03-20T10:00", "\"dtend\":" + at("2027-03-20T10:30"));
        // The single event keeps its row id, and only the date part of the id follows the move.
        assertEquals(single + "|2027-03-21", call("save", "{\"id\":\"" + single + "|2027-03-20\",\"calendar\":\"dc" + cal
                + "\",\"date\":\"2027-03-21\",\"start\":\"12:00\",\"end\":\"12:45\"}").getJSONObject("data").getString("id"));
        assertEquals(List.of("Call 2027-03-21 12:00-12:45"), summary(events("2027-03-20", "2027-03-21")));
        // An unknown calendar or a missing date makes save fail.
        assertFalse(call("save", "{\"calendar\":\"nope\",\"date\":\"2027-03-21\"}").getBoolean("success"));
        assertFalse(call("save", "{\"calendar\":\"dc" + cal + "\"}").getBoolean("success"));
    }

    @Test
    public void removeOneFutureOrAllAndInBatches() throws Exception {
        grant();
        long cal = calendar("Work", 700, 1, 1, "me@example.com");
        // A has five daily occurrences, B repeats daily without end, and C has three.
        long a = event(cal, "A", "2027-03-01T08:00", "\"duration\":\"PT3600S\",\"rrule\":\"FREQ=DAILY;COUNT=5\"");
        long b = event(cal, "B", "2027-03-01T12:00", "\"duration\":\"PT3600S\",\"rrule\":\"FREQ=DAILY\"");
        long c = event(cal, "C", "2027-03-01T16:00", "\"duration\":\"PT3600S\",\"rrule\":\"FREQ=DAILY;COUNT=3\"");
        call("remove", "{\"id\":\"" + a + "|2027-03-02\",\"span\":\"this\"}");
        call("remove", "{\"id\":\"" + b + "|2027-03-03\",\"span\":\"future\"}");
        call("remove", "{\"id\":\"" + c + "|2027-03-02\",\"span\":\"all\"}");
        // this drops A's 2 March, future cuts B from 3 March on, and all removes C entirely.
        assertEquals(List.of("A 2027-03-01 08:00-09:00", "B 2027-03-01 12:00-13:00", "B 2027-03-02 12:00-13:00",
                "A 2027-03-03 08:00-09:00", "A 2027-03-04 08:00-09:00", "A 2027-03-05 08:00-09:00"), summary(events("2027-03-01", "2027-03-10")));
        // An id without the bar-and-date form fails.
        assertFalse(call("remove", "{\"id\":\"x\"}").getBoolean("success"));

        // An item with no time gets 09:00-10:00, and the item with no date is skipped without
        // failing the batch.
        call("addEvents", "{\"calendar\":\"dc" + cal + "\",\"items\":[{\"title\":\"P1\",\"date\":\"2027-04-01\"},"
                + "{\"title\":\"P2\",\"date\":\"2027-04-02\",\"start\":\"13:00\",\"end\":\"14:00\"},{\"title\":\"no date\"}]}");
        JSONArray added = events("2027-04-01", "2027-04-02");
        assertEquals(List.of("P1 2027-04-01 09:00-10:00", "P2 2027-04-02 13:00-14:00"), summary(added));
        // The bad id does not stop the others. Only three events remain, B twice and P2, so a bare
        // occurrence id here removed A's whole series, not only 1 March.
        call("removeMany", "{\"events\":[\"" + added.getJSONObject(0).getString("id") + "\",\"bad\",\"" + a + "|2027-03-01\"]}");
        assertEquals(List.of("P2 2027-04-02 13:00-14:00"), summary(events("2027-03-01", "2027-04-02")).subList(2, 3));
        assertEquals(3, events("2027-03-01", "2027-04-02").length());
    }

    @Test
    public void withoutAccessNothingIsReadOrWritten() throws Exception {
        // Permission starts at prompt; each request waits for host.answer.
        assertEquals("prompt", call("status", "{}").getJSONObject("data").getString("status"));
        call("request", "{}");
        host.answer(false);
        assertEquals("denied", call("status", "{}").getJSONObject("data").getString("status"));
        assertEquals(0, call("calendars", "{}").getJSONObject("data").getJSONArray("calendars").length());
        assertEquals("", call("defaultCalendar", "{}").getJSONObject("data").getString("id"));
        assertEquals(0, events("2027-03-01", "2027-03-02").length());
        // The error is read as its JSON text, and the regex pulls out its message.
        assertEquals("no access", call("save", "{\"calendar\":\"dc1\",\"date\":\"2027-03-01\"}").getString("error").replaceAll(".*\"message\":\"([^\"]*)\".*", "$1"));
        assertFalse(call("remove", "{\"id\":\"1|2027-03-01\"}").getBoolean("success"));
        assertFalse(call("addEvents", "{\"calendar\":\"dc1\",\"items\":[]}").getBoolean("success"));
        // The reminder methods give unavailable and an empty list id here, even though a request
        // was made.
        assertEquals("unavailable", call("reminderStatus", "{}").getJSONObject("data").getString("status"));
        assertEquals("unavailable", call("requestReminders", "{}").getJSONObject("data").getString("status"));
        assertEquals("", call("defaultReminderList", "{}").getJSONObject("data").getString("id"));
    }

    @Test
    public void grantingStartsWatchingAndChangesArriveOnceSettled() throws Exception {
        // Access is granted through the request itself rather than grant(), so the change watching
        // is started by the grant.
        call("request", "{}");
        host.answer(true);
        host.call("DeviceCalendars", "addListener", "{\"eventName\":\"changed\"}");
        // Drains earlier messages before the writes.
        host.toPage();
        long cal = calendar("Work", 700, 1, 1, "me@example.com");
        event(cal, "A", "2027-03-01T08:00", "\"dtend\":" + at("2027-03-01T09:00"));
        // Offsets from the current time: nothing is sent at 500 ms, and one changed event covers
        // both inserts by the further 1000 ms.
        host.timeTo(System.currentTimeMillis() + 500);
        assertEquals(List.of(), host.toPage());
        host.timeTo(System.currentTimeMillis() + 1000);
        assertEquals(List.of("event DeviceCalendars.changed {}"), host.toPage());
        // openSettings opens this app's details page in system settings, which is checked through
        // the next started activity.
        call("openSettings", "{}");
        android.content.Intent settings = org.robolectric.Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:cz.zaldetia.app", settings.getDataString());
    }
}
