/*
 * Bridges the app's calendar screens to the Android calendar provider through Capacitor, under one
 * "calendar" permission alias covering read and write. Every read checks that access is granted
 * first and resolves with an empty result when it is not, while writes reject instead. Calendars
 * cross the bridge as "dc" plus the provider row id, and occurrences as "eventId|day". calendarId
 * and occurrence turn these back into numbers, with 0 for anything unusable. events expands
 * instances over a padded window, filters them by calendar and by day label, lets
 * overlayExceptions swap in stored exception rows, and then attaches reminders from alarmsOf. Once
 * access is known to be granted, a single content observer sends a debounced "changed"
 * notification until the plugin is destroyed.
 */
package cz.zaldetia.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Reads and writes the system calendars (CalendarContract) for the app.
 */
@CapacitorPlugin(name = "DeviceCalendars", permissions = { @Permission(alias = "calendar", strings = { "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR" }) })
public class DeviceCalendarsPlugin extends Plugin {

    // Put before every calendar row id sent to the app; calendarId strips it again, so an id
    // without it parses to 0 and is refused.
    private static final String PREFIX = "dc";
    // Upper bound on the rows events collects from the instance cursor; cursor rows past it are
    // not read.
    private static final int MAX_EVENTS = 3000;

    /** RRULE weekday codes, Monday first; the index is the day number handed to the app. */
    private static final List<String> WEEKDAYS = Arrays.asList("MO", "TU", "WE", "TH", "FR", "SA", "SU");

    // Any state other than granted or denied, such as one still waiting for a prompt, is reported
    // as "prompt".
    private String statusName() {
        PermissionState s = getPermissionState("calendar");
        if (s == PermissionState.GRANTED) return "granted";
        if (s == PermissionState.DENIED) return "denied";
        return "prompt";
    }

    // Wraps a status string as {status: ...}, the shape that every permission method resolves
    // with.
    private JSObject status(String s) { return new JSObject().put("status", s); }

    // Reports the current access without showing any dialog.
    @PluginMethod
    public void status(PluginCall call) { call.resolve(status(statusName())); }

    // Skips the system dialog when access is already granted; otherwise it asks for both
    // permissions under the alias and continues in asked.
    @PluginMethod
    public void request(PluginCall call) {
        if (getPermissionState("calendar") == PermissionState.GRANTED) { call.resolve(status("granted")); return; }
        requestPermissionForAlias("calendar", call, "asked");
    }

    @PermissionCallback
    private void asked(PluginCall call) {
        // Start watching the moment access is granted, not on the next launch.
        if ("granted".equals(statusName())) watch();
        // Reads the state again after the dialog, so a refusal resolves as "denied" instead of
        // failing the call.
        call.resolve(status(statusName()));
    }

    // There is no separate reminders store to ask access for.
    @PluginMethod
    public void reminderStatus(PluginCall call) { call.resolve(status("unavailable")); }

    // Gives the same fixed answer as reminderStatus, so the app is never shown a prompt for
    // reminders.
    @PluginMethod
    public void requestReminders(PluginCall call) { call.resolve(status("unavailable")); }

    @PluginMethod
    public void defaultReminderList(PluginCall call) {
        // There is no reminder list to name.
        call.resolve(new JSObject().put("id", ""));
    }

    @PluginMethod
    public void defaultCalendar(PluginCall call) {
        // The primary visible calendar the user can write to, else the first such one;
        // empty when there is none.
        if (!"granted".equals(statusName())) { call.resolve(new JSObject().put("id", "")); return; }
        // Columns are read by index below: 0 id, 1 primary flag, 2 access level, 3 visibility.
        String[] proj = new String[] { Calendars._ID, Calendars.IS_PRIMARY, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.VISIBLE };
        String id = "";
        try (Cursor c = getContext().getContentResolver().query(Calendars.CONTENT_URI, proj, null, null, null)) {
            while (c != null && c.moveToNext()) {
                // Skips calendars below contributor access, and those with no access level at all,
                // because events cannot be written into them.
                if (c.isNull(2) || c.getInt(2) < Calendars.CAL_ACCESS_CONTRIBUTOR) continue;
                // A null visibility counts as visible; only an explicit 0 hides a calendar.
                if (!c.isNull(3) && c.getInt(3) == 0) continue;
                boolean primary = !c.isNull(1) && c.getInt(1) != 0;
                // The first writable calendar is the fallback; a primary one wins.
                if (id.isEmpty() || primary) id = PREFIX + c.getLong(0);
                // Stopping at a primary calendar keeps a later writable one from replacing it.
                // Example: writable A, writable primary B and writable C give "dc" plus B's id.
                // With no primary, the first writable id is kept.
                if (primary) break;
            }
        } catch (Exception ignored) {}
        // Query failures are swallowed, so an error looks the same as having no writable calendar:
        // an empty id.
        call.resolve(new JSObject().put("id", id));
    }

    /** Opens the app's settings page, where the user re-enables denied access. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        // The NEW_TASK flag lets the activity start even when the plugin's context is not itself
        // an activity.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    /** Watches the system calendar provider so edits made in another app flow in on their own. */
    private ContentObserver observer;

    // Runs when Capacitor loads the plugin.
    @Override
    public void load() {
        // Already granted from before: watch from the start.
        if ("granted".equals(statusName())) watch();
    }

    private void watch() {
        // Registers at most one observer, so repeated grants or a load after a grant cannot add a
        // second one.
        if (observer != null) return;
        // A main-looper handler runs the change callback and the delayed notification on one
        // thread, so removeCallbacks reliably cancels a pending one.
        Handler h = new Handler(Looper.getMainLooper());
        // There is one shared Runnable because removeCallbacks matches by identity; that is what
        // lets each new change restart the timer.
        Runnable tell = () -> notifyListeners("changed", new JSObject());
        observer = new ContentObserver(h) {
            @Override public void onChange(boolean selfChange) {
                // Changes come in bursts; report once after they settle.
                h.removeCallbacks(tell);
                // Example: changes at 0, 300 and 700 ms produce a single "changed" event at about
                // 1700 ms.
                h.postDelayed(tell, 1000);
            }
        };
        // If registration fails, observer goes back to null, so a later watch call can try again.
        try {
            // With descendants set to true, changes under any calendar provider URI, such as
            // events, calendars or reminders, trigger onChange.
            getContext().getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, observer);
        } catch (Exception e) { observer = null; }
    }

    @Override
    protected void handleOnDestroy() {
        // There is nothing to unregister when watching never started or registration failed.
        if (observer == null) return;
        try { getContext().getContentResolver().unregisterContentObserver(observer); } catch (Exception ignored) {}
        // Clearing the field lets a later watch call register afresh instead of returning early.
        observer = null;
    }

    @PluginMethod
    public void calendars(PluginCall call) {
        JSArray out = new JSArray();
        // Without access the app gets an empty list, not an error.
        if (!"granted".equals(statusName())) { call.resolve(new JSObject().put("calendars", out)); return; }
        // Read by index below: 0 id, 1 name, 2 colour, 3 account name, 4 account type, 5 owner, 6
        // access level.
        String[] proj = new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.CALENDAR_COLOR, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.OWNER_ACCOUNT, Calendars.CALENDAR_ACCESS_LEVEL };
        // The provider returns rows sorted by display name.
        try (Cursor c = getContext().getContentResolver().query(Calendars.CONTENT_URI, proj, null, null, Calendars.CALENDAR_DISPLAY_NAME)) {
            while (c != null && c.moveToNext()) {
                String owner = c.isNull(5) ? "" : c.getString(5);
                String type = c.isNull(4) ? "" : c.getString(4);
                String accountName = c.isNull(3) ? "" : c.getString(3);
                JSObject o = new JSObject();
                o.put("id", PREFIX + c.getLong(0));
                String name = c.isNull(1) ? "" : c.getString(1);
                boolean local = "LOCAL".equals(type);
                // Some calendars report a raw resource name instead of a title; name those ourselves.
                boolean synthesized = name.startsWith("calendar_displayname_");
                // Birthday calendars are relayed from the address book and are never editable.
                boolean birthday = owner.contains("#contacts@group.v.calendar.google.com")
                        || (synthesized && name.endsWith("birthday"));
                // The replacement label is chosen by locale and by whether the calendar counts as
                // a birthday calendar.
                if (synthesized) name = named(birthday);
                o.put("title", name);
                // A missing colour falls back to a fixed default; hex drops the alpha byte.
                o.put("color", hex(c.isNull(2) ? 0x8E8E93 : c.getInt(2)));
                // Local calendars have no account to name; neither does one we named ourselves.
                o.put("source", (local || synthesized) ? "" : accountName);
                // A calendar is editable when it is not a birthday calendar and has contributor
                // access or higher; a null access level counts as read-only.
                o.put("editable", !birthday && !c.isNull(6) && c.getInt(6) >= Calendars.CAL_ACCESS_CONTRIBUTOR);
                o.put("birthday", birthday);
                out.put(o);
            }
        } catch (Exception e) { call.reject("calendars: " + e.getMessage()); return; }
        call.resolve(new JSObject().put("calendars", out));
    }

    /** Localized name for calendars that report only a raw resource name. */
    private static String named(boolean birthday) {
        // Only the language part of the default locale is used, so every regional variant of cs,
        // sk or de gets the same label, and all other languages get English.
        String l = Locale.getDefault().getLanguage();
        if (birthday) return "cs".equals(l) ? "Narozeniny" : "sk".equals(l) ? "Narodeniny" : "de".equals(l) ? "Geburtstage" : "Birthdays";
        return "cs".equals(l) ? "V zařízení" : "sk".equals(l) ? "V zariadení" : "de".equals(l) ? "Auf dem Gerät" : "On this device";
    }

    private static long calendarId(String id) {
        // Null input, a missing prefix or a non-numeric rest all give 0, which callers treat as no
        // calendar. Example: "dc12" gives 12, but "12" gives 0.
        try { return id != null && id.startsWith(PREFIX) ? Long.parseLong(id.substring(PREFIX.length())) : 0; }
        catch (NumberFormatException e) { return 0; }
    }

    /** Splits an occurrence id ("eventId|yyyy-MM-dd") into the event row and its date. */
    private static Object[] occurrence(String id) {
        // Returns {Long row, String day}, and callers cast the two by position. A null or empty id
        // gives 0 and "".
        if (id == null || id.isEmpty()) return new Object[] { 0L, "" };
        // The limit of 2 keeps any further bars inside the day part. An id with no bar gives its
        // number and an empty day; a non-numeric head gives 0.
        String[] parts = id.split("\\|", 2);
        try { return new Object[] { Long.parseLong(parts[0]), parts.length > 1 ? parts[1] : "" }; }
        catch (NumberFormatException e) { return new Object[] { 0L, "" }; }
    }

    @PluginMethod
    public void save(PluginCall call) {
        if (!"granted".equals(statusName())) { call.reject("no access"); return; }
        CalendarWriter.Change c = new CalendarWriter.Change();
        // The calendar is checked before anything else is read; 0 means the id was missing or
        // unusable.
        c.calendar = calendarId(call.getString("calendar"));
        if (c.calendar == 0) { call.reject("calendar not writable"); return; }
        c.title = call.getString("title");
        c.location = call.getString("location");
        c.notes = call.getString("notes");
        c.date = call.getString("date", "");
        c.endDate = call.getString("endDate", "");
        // Comparing with Boolean.TRUE turns a null result into false instead of an unboxing
        // failure.
        c.allDay = Boolean.TRUE.equals(call.getBoolean("allDay", false));
        c.start = call.getString("start");
        c.end = call.getString("end");
        // The span defaults to "this", the same default remove uses.
        c.span = call.getString("span", "this");
        c.setRule = Boolean.TRUE.equals(call.getBoolean("setRule", false));
        c.rule = call.getObject("rule");
        c.until = call.getString("until");
        c.alert = call.getString("alert");
        c.alert2 = call.getString("alert2");
        // Only the date is required here; title, times, rule and alerts may be null and are passed
        // to the writer as they are.
        if (c.date == null || c.date.isEmpty()) { call.reject("bad date"); return; }

        // A missing or unusable id gives row 0 and an empty day, and that pair is handed to the
        // writer unchanged.
        Object[] occ = occurrence(call.getString("id"));
        try {
            CalendarWriter w = new CalendarWriter(getContext().getContentResolver());
            String newId = w.save((long) occ[0], (String) occ[1], c);
            call.resolve(new JSObject().put("id", newId));
        } catch (Exception e) {
            call.reject("save failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        Object[] occ = occurrence(call.getString("id"));
        // Both access and a non-zero event row are required; if either is missing the call rejects
        // with "not found".
        if (!"granted".equals(statusName()) || (long) occ[0] == 0) { call.reject("not found"); return; }
        try {
            CalendarWriter w = new CalendarWriter(getContext().getContentResolver());
            // Passes the occurrence day and the span (default "this") to the writer, which decides
            // how much is removed.
            w.remove((long) occ[0], (String) occ[1], call.getString("span", "this"));
            call.resolve();
        } catch (Exception e) {
            call.reject("remove failed: " + e.getMessage());
        }
    }

    /**
     * Writes a set of plain one-off events through the same writer save uses, in one call.
     * Items without a date are skipped.
     */
    @PluginMethod
    public void addEvents(PluginCall call) {
        long calendar = calendarId(call.getString("calendar"));
        JSArray items = call.getArray("items");
        // Missing access, an unusable calendar and an absent items array all reject with the same
        // message.
        if (!"granted".equals(statusName()) || calendar == 0 || items == null) {
            call.reject("calendar not writable");
            return;
        }
        CalendarWriter w = new CalendarWriter(getContext().getContentResolver());
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                CalendarWriter.Change c = new CalendarWriter.Change();
                c.calendar = calendar;
                c.title = it.optString("title", "");
                c.date = it.optString("date", "");
                // Each item becomes a single-day timed event: the end day equals the date, the
                // times default to 09:00–10:00, and the alert and rule fields keep their defaults.
                c.endDate = c.date;
                c.start = it.optString("start", "09:00");
                c.end = it.optString("end", "10:00");
                // Row 0 with an empty day is the same pair save passes for a new event. The first
                // failure ends the loop and rejects the call, and nothing here undoes items
                // written before it.
                if (!c.date.isEmpty()) w.save(0L, "", c);
            }
        } catch (Exception e) {
            call.reject("save failed: " + e.getMessage());
            return;
        }
        call.resolve();
    }

    /** Removes the events behind the listed ids in one call. */
    @PluginMethod
    public void removeMany(PluginCall call) {
        // Holds occurrence ids in the "eventId|day" form; a missing array resolves as an empty
        // success.
        JSArray ids = call.getArray("events");
        try {
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Object[] occ = occurrence(ids.getString(i));
                // Ids that do not parse to a row are skipped without error.
                if ((long) occ[0] == 0) continue;
                // The whole event row is deleted, so the occurrence date is not needed here.
                getContext().getContentResolver().delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, (long) occ[0]),
                    null, null);
            }
        } catch (Exception e) {
            // The first failing delete rejects the call; deletions already made remain.
            call.reject("remove failed: " + e.getMessage());
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void events(PluginCall call) {
        JSArray out = new JSArray();
        // Both bounds become local midnight in the device zone; a bound that cannot be parsed
        // yields an empty list, not an error.
        Date from = day(call.getString("from")), to = day(call.getString("to"));
        if (!"granted".equals(statusName()) || from == null || to == null) { call.resolve(new JSObject().put("events", out)); return; }

        Set<String> want = new HashSet<>();
        JSArray jsCals = call.getArray("calendars");
        // An empty set means no filter, so a missing or malformed calendars array returns events
        // from every calendar.
        if (jsCals != null) try { for (Object o : jsCals.toList()) want.add(String.valueOf(o)); } catch (Exception ignored) {}

        // Padding around the range catches events that a zone shift moves across its edges.
        long start = from.getTime() - 86400000L, end = to.getTime() + 2 * 86400000L;
        // The Instances URI takes begin and end milliseconds as path segments, and the provider
        // expands recurring events into one row per occurrence in that window.
        Uri.Builder ub = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(ub, start); ContentUris.appendId(ub, end);
        // Read by index below: 0 event id, 1 begin, 2 end, 3 title, 4 all-day, 5 calendar, 6
        // colour, 7 location, 8 description, 9 rule, 10 series start, 11 status.
        String[] proj = new String[] { Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.TITLE, Instances.ALL_DAY, Instances.CALENDAR_ID, Instances.DISPLAY_COLOR, Instances.EVENT_LOCATION, Instances.DESCRIPTION, Instances.RRULE, Instances.DTSTART, Instances.STATUS };

        // Labels follow the day boundary each event really has: a timed event uses the
        // device zone, an all-day one the UTC date it was stored in.
        SimpleDateFormat fmt = dayFormat(TimeZone.getDefault());
        SimpleDateFormat fmtUtc = dayFormat(TimeZone.getTimeZone("UTC"));
        // Clock times use the device zone, because a SimpleDateFormat without an explicit zone
        // formats in the default one.
        SimpleDateFormat tOut = new SimpleDateFormat("HH:mm", Locale.US);
        // A row is kept when its day span overlaps the range from leftDay to rightDay. Plain
        // string comparison works because yyyy-MM-dd sorts like the dates it names.
        String leftDay = fmt.format(from), rightDay = fmt.format(to);

        List<JSObject> objs = new ArrayList<>();
        // Parallel lists per row: event id, all-day flag and instance begin (for exception matching).
        List<Long> ids = new ArrayList<>();
        List<Boolean> rowAllDay = new ArrayList<>();
        List<Long> rowBegin = new ArrayList<>();

        ContentResolver cr = getContext().getContentResolver();
        try (Cursor c = cr.query(ub.build(), proj, null, null, Instances.BEGIN)) {
            while (c != null && c.moveToNext()) {
                // The cap counts rows kept after filtering, not cursor rows read.
                if (objs.size() >= MAX_EVENTS) break;
                String cal = PREFIX + c.getLong(5);
                if (!want.isEmpty() && !want.contains(cal)) continue;
                // Cancelled instances are dropped.
                if (!c.isNull(11) && c.getInt(11) == Instances.STATUS_CANCELED) continue;

                boolean allDay = !c.isNull(4) && c.getInt(4) != 0;
                // An end before the begin is clamped to the begin.
                long b = c.getLong(1), e = Math.max(c.getLong(2), b);
                // Example: an all-day event beginning at UTC midnight and ending 86400000 ms later
                // has last one millisecond before the next midnight, so dEnd equals d. A
                // zero-length event uses its begin.
                long last = (e > b ? e - 1 : b);
                // Ends are exclusive; the last day is the one holding the final millisecond.
                SimpleDateFormat f = allDay ? fmtUtc : fmt;
                String d = f.format(new Date(b)), dEnd = f.format(new Date(last));
                if (dEnd.compareTo(leftDay) < 0) continue;
                if (d.compareTo(rightDay) > 0) continue;

                long eventId = c.getLong(0);
                JSObject o = new JSObject();
                // Recurring events arrive as virtual instances, so one id names one occurrence.
                o.put("id", eventId + "|" + d);
                o.put("cal", cal);
                o.put("title", c.isNull(3) ? "" : c.getString(3));
                o.put("date", d); o.put("endDate", dEnd); o.put("allDay", allDay);
                o.put("color", hex(c.isNull(6) ? 0x8E8E93 : c.getInt(6)));
                // Only timed events carry clock times. The end is formatted from the exclusive
                // end, so an event ending on the hour shows that hour.
                if (!allDay) { o.put("start", tOut.format(new Date(b))); o.put("end", tOut.format(new Date(e))); }
                if (!c.isNull(7) && !c.getString(7).isEmpty()) o.put("location", c.getString(7));
                if (!c.isNull(8) && !c.getString(8).isEmpty()) o.put("note", c.getString(8));
                String rrule = c.isNull(9) ? "" : c.getString(9);
                if (!rrule.isEmpty()) {
                    o.put("recurring", true);
                    putRule(o, rrule);
                    // The series start is labelled with the same formatter as the instance, in the
                    // UTC or device zone as the case may be.
                    if (!c.isNull(10)) o.put("seriesStart", f.format(new Date(c.getLong(10))));
                }
                // The four lists are appended together so that index i names the same row in each;
                // overlayExceptions and the alarm loop depend on this.
                objs.add(o); ids.add(eventId); rowAllDay.add(allDay); rowBegin.add(b);
            }
        } catch (Exception e) { call.reject("events: " + e.getMessage()); return; }
        // Stored exceptions for rows we just emitted replace the synthetic instance.
        overlayExceptions(cr, start, end, want, leftDay, rightDay, objs, ids, rowAllDay, rowBegin, fmt, fmtUtc, tOut);
        // Alarms are fetched after the overlay, so exception rows get their own reminders.
        Map<Long, List<Integer>> alarms = alarmsOf(cr, ids);
        for (int i = 0; i < objs.size(); i++) {
            JSObject o = objs.get(i);
            List<Integer> a = alarms.get(ids.get(i));
            // Reminder lists are sorted by minutes ascending, so alert is the shortest lead time
            // and alert2 the next one; any further reminders are not sent.
            if (a != null && a.size() > 0) o.put("alert", alertOut(a.get(0), rowAllDay.get(i)));
            if (a != null && a.size() > 1) o.put("alert2", alertOut(a.get(1), rowAllDay.get(i)));
            out.put(o);
        }
        call.resolve(new JSObject().put("events", out));
    }

    /** Turns a reminder's minutes-before into "m<minutes>" for timed events or "d<days>@HH:mm" for all-day ones. */
    private static String alertOut(int minutes, boolean allDay) {
        // For timed events, negative minutes are clamped to 0.
        if (!allDay) return "m" + Math.max(0, minutes);
        // Example for all-day events: 900 minutes gives days = ceil(0.625) = 1 and rem = 1440 −
        // 900 = 540, so the result is "d1@09:00". 0 minutes gives "d0@00:00".
        int days = minutes > 0 ? (int) Math.ceil(minutes / 1440.0) : 0;
        int rem = days * 1440 - minutes;
        return String.format(Locale.US, "d%d@%02d:%02d", days, rem / 60, rem % 60);
    }

    /**
     * Applies stored exceptions of recurring events: each one removes the expanded instance it
     * replaces (matched by original_id and originalInstanceTime) and, unless cancelled, is added
     * as its own row when it falls in range.
     */
    private void overlayExceptions(ContentResolver cr, long start, long end, Set<String> want, String leftDay, String rightDay, List<JSObject> objs, List<Long> ids, List<Boolean> rowAllDay, List<Long> rowBegin, SimpleDateFormat fmt, SimpleDateFormat fmtUtc, SimpleDateFormat tOut) {
        // Read by index below: 0 id, 1 original id, 2 original instance time, 3 status, 4 start, 5
        // end, 6 all-day, 7 title, 8 location, 9 description, 10 calendar, 11 colour.
        String[] proj = new String[] { CalendarContract.Events._ID, CalendarContract.Events.ORIGINAL_ID, CalendarContract.Events.ORIGINAL_INSTANCE_TIME, CalendarContract.Events.STATUS, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.DISPLAY_COLOR };
        // Matches live exception rows whose replaced instance time or own start lies in the padded
        // window, which catches an exception moved into the range or moved out of it.
        String sel = CalendarContract.Events.ORIGINAL_ID + " IS NOT NULL AND " + CalendarContract.Events.DELETED + "=0 AND ((" + CalendarContract.Events.ORIGINAL_INSTANCE_TIME + " BETWEEN ? AND ?) OR (" + CalendarContract.Events.DTSTART + " BETWEEN ? AND ?))";
        String[] args = new String[] { String.valueOf(start), String.valueOf(end), String.valueOf(start), String.valueOf(end) };
        try (Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, proj, sel, args, null)) {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                // Replace the synthetic instance of this specific occurrence.
                long origId = c.isNull(1) ? 0 : c.getLong(1), origTime = c.isNull(2) ? 0 : c.getLong(2);
                // Walks backwards so that removing a row does not shift indexes still to be
                // visited; every matching row is removed.
                for (int i = objs.size() - 1; i >= 0; i--) {
                    // Each comparison has a primitive long on one side, so the Long elements are
                    // unboxed and compared by value.
                    if (ids.get(i) == origId && rowBegin.get(i) == origTime) {
                        objs.remove(i); ids.remove(i); rowAllDay.remove(i); rowBegin.remove(i);
                    }
                }
                // A cancelled exception only removes the instance it replaces.
                if (!c.isNull(3) && c.getInt(3) == Instances.STATUS_CANCELED) continue;
                // The provider may already have expanded this exception as its own instance row;
                // skipping it avoids a duplicate.
                if (ids.contains(id)) continue; // already an instance row
                String cal = PREFIX + c.getLong(10);
                if (!want.isEmpty() && !want.contains(cal)) continue;
                boolean allDay = !c.isNull(6) && c.getInt(6) != 0;
                // A missing end is treated as one hour after the start.
                long b = c.getLong(4), e = c.isNull(5) ? b + 3600000 : Math.max(c.getLong(5), b);
                long last = (e > b ? e - 1 : b);
                // Ends are exclusive; the last day is the one holding the final millisecond.
                SimpleDateFormat f = allDay ? fmtUtc : fmt;
                String d = f.format(new Date(b)), dEnd = f.format(new Date(last));
                if (dEnd.compareTo(leftDay) < 0 || d.compareTo(rightDay) > 0) continue;
                JSObject o = new JSObject();
                o.put("id", id + "|" + d);
                o.put("cal", cal);
                o.put("title", c.isNull(7) ? "" : c.getString(7));
                o.put("date", d); o.put("endDate", dEnd); o.put("allDay", allDay);
                o.put("color", hex(c.isNull(11) ? 0x8E8E93 : c.getInt(11)));
                if (!allDay) { o.put("start", tOut.format(new Date(b))); o.put("end", tOut.format(new Date(e))); }
                if (!c.isNull(8) && !c.getString(8).isEmpty()) o.put("location", c.getString(8));
                if (!c.isNull(9) && !c.getString(9).isEmpty()) o.put("note", c.getString(9));
                // Added rows come after all cursor rows, not in begin order.
                objs.add(o); ids.add(id); rowAllDay.add(allDay); rowBegin.add(b);
            }
        } catch (Exception ignored) {}
    }

    /** Reminder alarm rows (minutes before) per event id, in bounded IN batches. */
    private Map<Long, List<Integer>> alarmsOf(ContentResolver cr, List<Long> ids) {
        Map<Long, List<Integer>> out = new HashMap<>();
        // Duplicates are removed because a recurring event appears once per occurrence.
        List<Long> uniq = new ArrayList<>(new HashSet<>(ids));
        // Batches of 400 keep each IN list bounded. Example: 950 ids give three queries of 400,
        // 400 and 150.
        for (int i = 0; i < uniq.size(); i += 400) {
            StringBuilder sb = new StringBuilder();
            // The ids are numbers, so they are written straight into the selection without
            // arguments.
            for (Long id : uniq.subList(i, Math.min(uniq.size(), i + 400))) sb.append(sb.length() > 0 ? "," : "").append(id);
            // Sorting by minutes makes each event's list ascending, which events relies on when it
            // picks alert and alert2.
            try (Cursor c = cr.query(CalendarContract.Reminders.CONTENT_URI, new String[] { CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES }, CalendarContract.Reminders.EVENT_ID + " IN (" + sb + ")", null, CalendarContract.Reminders.MINUTES)) {
                while (c != null && c.moveToNext()) {
                    // Reminders with null or negative minutes are skipped.
                    if (c.isNull(1) || c.getInt(1) < 0) continue;
                    List<Integer> list = out.get(c.getLong(0));
                    if (list == null) { list = new ArrayList<>(); out.put(c.getLong(0), list); }
                    list.add(c.getInt(1));
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Parses the parts of an RRULE the app understands into "rule" and "until" on the event. */
    private static void putRule(JSObject o, String rrule) {
        Map<String, String> v = new HashMap<>();
        // Splits KEY=VALUE parts and uppercases the keys; parts without '=', or starting with it,
        // are ignored.
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) v.put(part.substring(0, eq).toUpperCase(Locale.US), part.substring(eq + 1));
        }
        String freq = v.get("FREQ");
        String unit = "DAILY".equals(freq) ? "day" : "WEEKLY".equals(freq) ? "week" : "MONTHLY".equals(freq) ? "month" : "YEARLY".equals(freq) ? "year" : null;
        // Any other frequency gives no rule at all, though the caller has already set the
        // recurring flag.
        if (unit == null) return;

        JSObject rule = new JSObject();
        // A missing or unusable interval, or one below 1, becomes 1.
        rule.put("n", Math.max(1, number(v.get("INTERVAL"), 1)));
        rule.put("unit", unit);
        String by = v.get("BYDAY");
        if (by != null && !by.isEmpty()) {
            String[] bydays = by.toUpperCase(Locale.US).split(",");
            if ("week".equals(unit)) {
                List<Integer> days = new ArrayList<>();
                for (String b : bydays) {
                    // Only the last two characters are used, so "1MO" and "-1FR" still map to a
                    // weekday index from 0 (Monday) to 6.
                    int d = WEEKDAYS.indexOf(b.length() >= 2 ? b.substring(b.length() - 2) : b);
                    if (d >= 0 && !days.contains(d)) days.add(d);
                }
                // The day numbers are sent sorted and without duplicates.
                Collections.sort(days);
                JSArray jd = new JSArray();
                for (int d : days) jd.put(d);
                if (!days.isEmpty()) rule.put("days", jd);
            } else {
                // "2MO": ordinal plus day. A bare day takes its ordinal from BYSETPOS.
                String code = bydays[0];
                // Only the first BYDAY entry counts. Example: "2MO" gives 2, "-1FR" gives -1, and
                // a bare "MO" with BYSETPOS=3 gives 3; the weekday itself is not sent.
                int ordinal = code.length() > 2 ? number(code.substring(0, code.length() - 2), 0) : number(v.get("BYSETPOS"), 0);
                // An ordinal of 0, from a bare day with no BYSETPOS, adds no "by" field.
                if (ordinal != 0) {
                    rule.put("by", "weekday");
                    rule.put("nth", ordinal);
                }
            }
        }
        int count = number(v.get("COUNT"), 0);
        if (count > 0) rule.put("count", count);
        o.put("rule", rule);
        String until = v.get("UNTIL");
        // UNTIL is used only when there is no positive COUNT. Its first eight characters are
        // reformatted as yyyy-MM-dd, and any time or zone part is dropped.
        if (count <= 0 && until != null && until.length() >= 8) {
            o.put("until", until.substring(0, 4) + "-" + until.substring(4, 6) + "-" + until.substring(6, 8));
        }
    }

    private static int number(String s, int fallback) {
        if (s == null) return fallback;
        // The value is trimmed before parsing, and the fallback covers null as well as non-numeric
        // text.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    private static SimpleDateFormat dayFormat(TimeZone tz) {
        // Locale.US keeps the digits ASCII, which the string comparisons in events depend on.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(tz);
        return f;
    }

    // Returns local midnight in the device zone; clear() zeroes the milliseconds. A string with
    // fewer than three parts, or a non-numeric part, returns null.
    private static Date day(String s) {
        if (s == null) return null;
        try {
            String[] p = s.split("-");
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]), 0, 0, 0);
            return c.getTime();
        } catch (Exception e) { return null; }
    }

    // Masks off the alpha byte and prints six uppercase hex digits. Example: 0xFF0000FF gives
    // "#0000FF".
    private static String hex(int argb) { return String.format(Locale.US, "#%06X", argb & 0xFFFFFF); }
}
