/*
 * Feeds snapshots to the home-screen widgets through WidgetBridge.save and checks what each widget
 * shows, using the host's text rendering of views. Each test places one widget kind (reminders,
 * agenda, month or timeline), saves a snapshot of reminders and events dated relative to today,
 * and compares the rows or the whole widget. Taps are checked through the page's "open" and
 * "queued" events and through takeDone. Tests compare rows against day labels formatted by Java in
 * the snapshot's language.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cz.zaldetia.host.Host;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home-screen widgets as a launcher shows them, fed by WidgetBridge.save. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Host host;
    private final LocalDate today = LocalDate.now();

    @Before
    public void launch() throws Exception {
        host = new Host().launch(null);
        host.call("WidgetBridge", "addListener", "{\"eventName\":\"open\"}");
    }

    /** The link the app was last opened at, as the page's "open" listener hears it. */
    private String opened() throws Exception {
        String url = null;
        for (String m : host.toPage()) {
            // The first 24 characters are the "event WidgetBridge.open " prefix; the rest is the
            // JSON payload. If there are several events, the last one wins.
            if (m.startsWith("event WidgetBridge.open ")) url = new JSONObject(m.substring(24)).getString("url");
        }
        return url;
    }

    private String day(int plus) {
        return today.plusDays(plus).toString();
    }

    private JSONObject reminder(String id, int due, String extra) throws Exception {
        // extra is appended as raw JSON, so it must begin with a comma or be empty.
        return new JSONObject("{\"id\":\"" + id + "\",\"title\":\"R " + id + "\",\"due\":\"" + day(due) + "\"" + extra + "}");
    }

    private JSONObject event(String id, int date, String extra) throws Exception {
        return new JSONObject("{\"id\":\"" + id + "\",\"title\":\"E " + id + "\",\"date\":\"" + day(date) + "\"" + extra + "}");
    }

    private void save(String lang, JSONArray reminders, JSONArray events) throws Exception {
        JSONObject snap = new JSONObject().put("lang", lang).put("reminders", reminders).put("events", events);
        host.call("WidgetBridge", "save", new JSONObject().put("json", snap.toString()));
    }

    private List<String> rows(int widget) {
        List<String> out = new ArrayList<>();
        for (View r : host.rows(widget)) out.add(Host.shows(r));
        return out;
    }

    @Test
    public void remindersListOrdersFiltersTicksAndOpens() throws Exception {
        int w = host.placeWidget("reminders");
        assertTrue(Host.shows(host.widget(w)).endsWith("\"Nothing due\""));
        host.call("WidgetBridge", "addListener", "{\"eventName\":\"queued\"}");
        save("en", new JSONArray().put(reminder("far", 20, ""))
                .put(reminder("soon", 1, ",\"time\":\"08:30\"")).put(reminder("late", -2, ""))
                .put(reminder("lead", 20, ",\"lead\":30")).put(reminder("today", 0, "")), new JSONArray());
        String title = Host.shows(host.widget(w));
        assertTrue(title, title.startsWith("\"Reminders · " + new java.text.SimpleDateFormat("EEE d MMM", Locale.UK).format(new java.util.Date())));
        // Rows are ordered by due day: overdue, today, tomorrow with its time, then a date. "far",
        // due the same day as "lead" but without a lead value, is not listed.
        assertEquals(List.of("\"R late\" \"2 d overdue\"", "\"R today\" \"Today\"", "\"R soon\" \"Tomorrow · 08:30\"",
                "\"R lead\" \"" + new java.text.SimpleDateFormat("EEE d MMM", Locale.UK).format(java.sql.Date.valueOf(today.plusDays(20))) + "\""),
                rows(w));

        // Row 2 is "soon", and tapping it opens its reminder link.
        host.tapWidget(w, 2, false);
        assertEquals("zaldetia://open?reminder=soon", opened());

        host.toPage();
        // Ticking row 0, the overdue reminder, removes it from the list and queues its id together
        // with its due day.
        host.tapWidget(w, 0, true);
        assertEquals(3, rows(w).size());
        assertTrue(host.toPage().contains("event WidgetBridge.queued {}"));
        JSONArray done = host.call("WidgetBridge", "takeDone", "{}").getJSONObject("data").getJSONArray("ids");
        assertTrue(done.getString(0).startsWith("late|" + day(-2) + "|"));
        // takeDone empties the queue.
        assertEquals(0, host.call("WidgetBridge", "takeDone", "{}").getJSONObject("data").getJSONArray("ids").length());
    }

    @Test
    public void dayLabelsFollowTheSnapshotLanguage() throws Exception {
        int w = host.placeWidget("reminders");
        JSONArray r = new JSONArray().put(reminder("a", 3, "")).put(reminder("b", -1, ""));
        save("cs", r, new JSONArray());
        String cs = new java.text.SimpleDateFormat("EEE d. M.", new Locale("cs", "CZ")).format(java.sql.Date.valueOf(today.plusDays(3)));
        // Overdue text and dates follow the snapshot's language rather than the device locale.
        assertEquals(List.of("\"R b\" \"Po termínu 1 d\"", "\"R a\" \"" + cs + "\""), rows(w));
        assertTrue(Host.shows(host.widget(w)).startsWith("\"Připomínky · "));
        save("de", r, new JSONArray());
        String de = new java.text.SimpleDateFormat("EEE d. M.", Locale.GERMANY).format(java.sql.Date.valueOf(today.plusDays(3)));
        assertEquals(List.of("\"R b\" \"1 T. überfällig\"", "\"R a\" \"" + de + "\""), rows(w));
    }

    @Test
    public void agendaGroupsDaysAndListsMultiDayOnce() throws Exception {
        int w = host.placeWidget("agenda");
        save("en", new JSONArray(), new JSONArray()
                .put(event("old", -1, ",\"start\":\"10:00\""))
                .put(event("m", 0, ",\"multi\":true,\"to\":\"" + day(1) + "\""))
                .put(event("m", 1, ",\"multi\":true,\"to\":\"" + day(1) + "\""))
                .put(event("b", 0, ",\"start\":\"09:00\",\"end\":\"10:00\""))
                .put(event("c", 1, ",\"start\":\"\"")));
        // The past event is left out, the two-day event appears once under Today, and an empty
        // start shows as all day.
        assertEquals(List.of("\"Today\"", "\"E m\" \"until Tomorrow\"", "\"E b\" \"09:00–10:00\"", "\"Tomorrow\"", "\"E c\" \"All day\""),
                rows(w));
        // Row 2 counts the "Today" header, so the tap opens event b with its date.
        host.tapWidget(w, 2, false);
        assertEquals("zaldetia://open?event=b&date=" + day(0), opened());
    }

    @Test
    public void monthShowsTodaysFirstThreeEventsAndOpensToday() throws Exception {
        int w = host.placeWidget("month");
        assertTrue(Host.shows(host.widget(w)).contains("\"Open Pamatovák\""));
        save("en", new JSONArray(), new JSONArray()
                .put(event("1", 0, ",\"start\":\"12:00\"")).put(event("2", 0, ""))
                .put(event("3", 0, ",\"start\":\"08:00\",\"end\":\"09:00\"")).put(event("4", 0, ",\"start\":\"18:00\""))
                .put(event("5", 0, ",\"start\":\"19:00\"")).put(event("6", 3, "")));
        String shows = Host.shows(host.widget(w));
        String weekday = today.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.UK).toUpperCase(Locale.UK);
        // Today's events are listed all-day first and then by start time. Three are shown, and
        // "+2" counts the other two; event 6, three days ahead, is not counted.
        assertEquals("\"" + weekday + "\" \"" + today.getDayOfMonth() + "\" \"E 2\" \"All day\" \"E 3\" \"08:00–09:00\" \"E 1\" \"12:00\" \"+2\" [bitmap 200x160]",
                shows);
        save("en", new JSONArray(), new JSONArray());
        assertTrue(Host.shows(host.widget(w)).contains("\"No events today\""));
        // Index -1 taps the widget itself rather than a row, which opens the today tab.
        host.tapWidget(w, -1, false);
        assertEquals("zaldetia://open?tab=today", opened());
    }

    @Test
    public void timelineRedrawsWhenResized() throws Exception {
        int w = host.placeWidget("timeline");
        assertEquals("[bitmap 320x160]", Host.shows(host.widget(w)));
        // The timeline bitmap is redrawn at the widget's new size.
        host.resize(w, 250, 300);
        assertEquals("[bitmap 250x300]", Host.shows(host.widget(w)));
    }
}
