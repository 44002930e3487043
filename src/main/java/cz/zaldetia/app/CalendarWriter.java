/*
 * Writes and edits Android calendar events through a ContentResolver, turning a change request
 * (YYYY-MM-DD dates, HH:MM times, a JSON recurrence object and alert specs) into CalendarContract
 * event, exception and reminder rows. save and remove are the entry points. Each loads the stored
 * row with load and, for recurring events, finds the picked occurrence's begin time with
 * instanceBegin. It then updates the row, shifts the whole series, splits it into an ended old
 * series plus a new one, or inserts an exception row. Date helpers compute all-day times in UTC
 * and timed ones in the default zone, and RRULE strings are edited as ordered key=value maps.
 */
package cz.zaldetia.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import org.json.JSONArray;
import org.json.JSONObject;

/** Zápis a úpravy událostí. Opakování se v Pamatovákovi posílá jako objekt
 *  {unit, n, days?, by?, nth?, weekday?, count?} a převádí se na RRULE. Rozsahy
 *  „tento výskyt" a „tento a další" se kódují jako výjimka / rozdělená řada. */
final class CalendarWriter {
    /**
     * Fixed 24-hour day in milliseconds, used for query windows and for day counts that are
     * rounded after dividing by it.
     */
    private static final long DAY = 86_400_000L;
    private final ContentResolver cr;

    /**
     * Index 0 is Monday and 6 is Sunday, and the rule's "days" and "weekday" numbers index this
     * array directly.
     */
    private static final String[] WEEKDAYS = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};

    /**
     * Snapshot of one event row as read by load, where null columns become 0 or "" so callers test
     * isEmpty instead of null; start is the series DTSTART, not the edited occurrence.
     */
    static final class Stored {
        long id;
        long calendar;
        long start;      // počátek řady (dtstart)
        long end;
        boolean allDay;
        String duration = "";
        String rrule = "";
        String title = "";
        String location = "";
        String notes = "";
        String tz = "";
    }

    /**
     * Edit request: a null title, location or notes leaves the field unchanged on update but
     * copies it from the fallback on insert; an empty endDate means the same day as date.
     */
    static final class Change {
        long calendar;               // 0 = zachovat
        String title, location, notes;
        String date, endDate;        // YYYY-MM-DD
        boolean allDay;
        String start, end;           // HH:MM
        String span = "this";        // this | future | all
        boolean setRule;             // true = použít pravidlo z rule
        JSONObject rule;             // {unit, n, days?,...}
        String until;                // YYYY-MM-DD
        String alert;                // m<min> | d<den>@HH:MM
        String alert2;               // druhé upozornění
    }

    CalendarWriter(ContentResolver cr) {
        this.cr = cr;
    }

    /** Načtená událost nebo null. */
    Stored load(long id) {
        // Column order must match the cursor indices 0 to 10 read below.
        String[] cols = {Events._ID, Events.CALENDAR_ID, Events.DTSTART, Events.DTEND,
                Events.DURATION, Events.ALL_DAY, Events.RRULE, Events.TITLE,
                Events.EVENT_LOCATION, Events.DESCRIPTION, Events.EVENT_TIMEZONE};
        try (Cursor c = cr.query(
                ContentUris.withAppendedId(Events.CONTENT_URI, id), cols, null, null, null)) {
            // Returns null when the provider gives no cursor or no row for the id.
            if (c == null || !c.moveToFirst()) return null;
            Stored s = new Stored();
            s.id = c.getLong(0);
            s.calendar = c.getLong(1);
            s.start = c.getLong(2);
            // Recurring rows keep DTEND null and use DURATION instead, so a null end is stored as
            // 0.
            s.end = c.isNull(3) ? 0 : c.getLong(3);
            s.duration = str(c, 4);
            s.allDay = !c.isNull(5) && c.getInt(5) != 0;
            s.rrule = str(c, 6);
            s.title = str(c, 7);
            s.location = str(c, 8);
            s.notes = str(c, 9);
            s.tz = str(c, 10);
            return s;
        }
    }

    private static String str(Cursor c, int i) {
        return c.isNull(i) ? "" : c.getString(i);
    }

    /** Počátek výskytu řady, který připadá na zadaný den; 0 = nenalezen. */
    long instanceBegin(long eventId, String targetDay, boolean allDay) {
        // An unparsable targetDay yields null here and the method reports 0, the same as no match.
        java.util.Date day = localDay(targetDay);
        if (day == null) return 0;
        android.net.Uri.Builder ub = Instances.CONTENT_URI.buildUpon();
        // Queries from two days before to three days after local midnight, so an all-day instance
        // stored at UTC midnight is caught even when its local day differs; the exact match is
        // then made by day string.
        ContentUris.appendId(ub, day.getTime() - 2 * DAY);
        ContentUris.appendId(ub, day.getTime() + 3 * DAY);
        try (Cursor c = cr.query(ub.build(), new String[]{Instances.BEGIN, Instances.ALL_DAY},
                Instances.EVENT_ID + "=?", new String[]{String.valueOf(eventId)},
                Instances.BEGIN)) {
            while (c != null && c.moveToNext()) {
                boolean inst = !c.isNull(1) && c.getInt(1) != 0;
                // All-day instances are compared by their UTC date and timed ones by their local
                // date; rows come sorted by BEGIN, so the earliest instance on that day wins.
                if (dayOf(c.getLong(0), inst).equals(targetDay)) return c.getLong(0);
            }
        }
        return 0;
    }

    private int countBefore(Stored s, long beginMs) {
        android.net.Uri.Builder ub = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(ub, s.start);
        // The end is at least start + 1 so the window is never empty; the strict comparison below
        // excludes the instance at beginMs itself, so asking about the fourth occurrence yields 3.
        ContentUris.appendId(ub, Math.max(s.start + 1, beginMs));
        int n = 0;
        try (Cursor c = cr.query(ub.build(), new String[]{Instances.BEGIN},
                Instances.EVENT_ID + "=?", new String[]{String.valueOf(s.id)}, null)) {
            while (c != null && c.moveToNext()) if (c.getLong(0) < beginMs) n++;
        }
        return n;
    }

    /** Vrátí „id|den" uložené události. */
    String save(long editId, String fromDay, Change change) throws Exception {
        // An id of 0 creates a new event with no fallback row, so a rule applies only if setRule
        // is set.
        if (editId == 0) {
            return insert(change, null, null);
        }
        Stored store = load(editId);
        if (store == null) throw new Exception("not found");

        // Jednorázová událost: vždy úprava sama sebe.
        if (store.rrule.isEmpty()) {
            update(store, change);
            return editId + "|" + startDay(change);
        }

        long beginMs = instanceBegin(editId, fromDay, store.allDay);
        // "future" from the first occurrence or earlier covers the whole series, so it is moved
        // instead of leaving an empty old series behind.
        if ("all".equals(change.span) || ("future".equals(change.span)
                && beginMs != 0 && beginMs <= store.start)) {
            // všechny výskyty (nebo „tento a další" od prvního): řada se posune
            // jako celek o rozdíl dnů ke zvolenému dni
            int shift = days(fromDay, change.date);
            String first = dayOf(store.start, store.allDay);
            Change c = copy(change);
            c.date = plus(first, shift);
            String sourceEnd = (change.endDate == null || change.endDate.isEmpty())
                    ? change.date : change.endDate;
            c.endDate = plus(c.date, days(change.date, sourceEnd));
            update(store, c);
            // Returns the chosen day, not the shifted series start written to DTSTART.
            return editId + "|" + change.date;
        }
        // Checked only after the whole-series branch, which can run without a found occurrence.
        if (beginMs == 0) throw new Exception("occurrence not found");

        if ("future".equals(change.span)) {
            // The rest of the series reuses the original rule, with a COUNT reduced by the
            // occurrences already past, unless the change sets a new rule.
            String oldRule = restRule(store, beginMs);
            endBefore(store, beginMs);
            // The new series is a separate row, so the returned id differs from editId.
            return insert(change, store, change.setRule ? null : oldRule);
        }

        // jen tento výskyt: zapíše se výjimka
        ContentValues values = values(change, store, false);
        // Marks which occurrence is overridden; it is the provider's own BEGIN value found by
        // instanceBegin.
        values.put(Events.ORIGINAL_INSTANCE_TIME, beginMs);
        long[] interval = times(change);
        // výjimka u trvání se zadává jako délka, ne koncový čas
        values.remove(Events.DTEND);
        values.remove(Events.CALENDAR_ID);
        // Same duration encoding as applyRule: a timed 10:00 to 11:30 change gives PT5400S, never
        // below PT60S, and an all-day single day gives P1D.
        values.put(Events.DURATION, change.allDay
                ? "P" + Math.max(1, Math.round((interval[1] - interval[0]) / (double) DAY)) + "D"
                : "PT" + Math.max(60, (interval[1] - interval[0]) / 1000) + "S");
        android.net.Uri uri = cr.insert(
                ContentUris.withAppendedId(Events.CONTENT_EXCEPTION_URI, editId), values);
        if (uri == null) throw new Exception("exception not saved");
        long exceptionId = ContentUris.parseId(uri);
        alarms(exceptionId, change, store);
        // Rewrites the parent series after the exception insert, as reexpand's description says.
        reexpand(store);
        return exceptionId + "|" + startDay(change);
    }

    /** Přiměje Android znovu rozvinout výskyty řady zápisem jejích hodnot. */
    private void reexpand(Stored s) {
        // Writes back the series' own unchanged values; a failure is swallowed because the
        // exception or cancellation is already stored.
        ContentValues v = new ContentValues();
        v.put(Events.DTSTART, s.start);
        v.put(Events.RRULE, s.rrule);
        if (!s.duration.isEmpty()) v.put(Events.DURATION, s.duration);
        v.put(Events.ALL_DAY, s.allDay ? 1 : 0);
        if (!s.tz.isEmpty()) v.put(Events.EVENT_TIMEZONE, s.tz);
        try {
            cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, s.id), v, null, null);
        } catch (Exception ignore) {
        }
    }

    private String insert(Change change, Stored fallback, String rrule) throws Exception {
        // The rrule argument is used only when the change does not set its own rule.
        ContentValues values = values(change, fallback, true);
        applyRule(values, change.setRule ? rrule(change.rule, change.until, change.allDay)
                : rrule, change);
        android.net.Uri uri = cr.insert(Events.CONTENT_URI, values);
        if (uri == null) throw new Exception("not saved");
        long id = ContentUris.parseId(uri);
        alarms(id, change, fallback);
        return id + "|" + startDay(change);
    }

    private void update(Stored store, Change change) throws Exception {
        ContentValues values = values(change, store, false);
        // Without a new rule the row keeps its existing RRULE, and a single event stays single
        // because null clears the rule.
        applyRule(values,
                change.setRule ? rrule(change.rule, change.until, change.allDay)
                        : (store.rrule.isEmpty() ? null : store.rrule), change);
        cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, store.id), values, null, null);
        alarms(store.id, change, store);
    }

    private ContentValues values(Change change, Stored fallback, boolean isNew) {
        ContentValues values = new ContentValues();
        // A calendar id of 0 from both sources is still written as 0.
        long calendar = change.calendar != 0 ? change.calendar
                : (fallback == null ? 0 : fallback.calendar);
        values.put(Events.CALENDAR_ID, calendar);
        // Text fields fall back to the stored row only for inserts; on update a null leaves the
        // column out of the update.
        String title = change.title != null ? change.title
                : (isNew && fallback != null ? fallback.title : null);
        String location = change.location != null ? change.location
                : (isNew && fallback != null ? fallback.location : null);
        String notes = change.notes != null ? change.notes
                : (isNew && fallback != null ? fallback.notes : null);
        if (title != null) values.put(Events.TITLE, title);
        if (location != null) values.put(Events.EVENT_LOCATION, location);
        if (notes != null) values.put(Events.DESCRIPTION, notes);

        long[] interval = times(change);
        values.put(Events.DTSTART, interval[0]);
        values.put(Events.DTEND, interval[1]);
        values.put(Events.ALL_DAY, change.allDay ? 1 : 0);
        // celodenní události se ukládají v UTC, ostatní v místním pásmu
        values.put(Events.EVENT_TIMEZONE,
                change.allDay ? "UTC" : java.util.TimeZone.getDefault().getID());
        return values;
    }

    private void applyRule(ContentValues values, String rrule, Change change) {
        long[] interval = times(change);
        // An empty or null rule makes the row single: RRULE and DURATION are cleared and DTEND
        // from values stays.
        if (rrule == null || rrule.isEmpty()) {
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
            return;
        }
        // Recurring rows swap DTEND for DURATION, so this must run after values has put DTEND; a
        // three-day all-day span gives P3D.
        values.put(Events.RRULE, rrule);
        values.putNull(Events.DTEND);
        values.put(Events.DURATION, change.allDay
                ? "P" + Math.max(1, Math.round((interval[1] - interval[0]) / (double) DAY)) + "D"
                : "PT" + Math.max(60, (interval[1] - interval[0]) / 1000) + "S");
    }

    private static long[] times(Change change) {
        // A missing end date means the event ends on its start day.
        String ed = change.endDate == null || change.endDate.isEmpty()
                ? change.date : change.endDate;
        if (change.allDay) {
            // celodenní končí (exkluzivně) dnem po posledním, v UTC bez pásma
            long ds = utcDay(change.date);
            // The all-day end is exclusive, the UTC midnight after the last day, and at least one
            // day after the start even if endDate is earlier.
            long de = Math.max(utcDay(ed) + DAY, ds + DAY);
            return new long[]{ds, de};
        }
        // A missing start time defaults to 09:00 local.
        long ds = at(change.date, change.start != null && !change.start.isEmpty()
                ? change.start : "09:00");
        // A null or malformed end time leaves the end at local midnight of the end day; with start
        // 09:00 the next step moves that to the following midnight.
        long de = at(ed, change.end != null ? change.end : "");
        // An end before the start, such as 22:00 to 01:00 on one date, rolls to 01:00 the next
        // day.
        if (de <= ds) de += DAY;   // konec před začátkem: do dalšího dne
        // If the end still precedes the start, as with an endDate two or more days early, the
        // event gets one hour.
        if (de <= ds) de = ds + 60 * 60 * 1000L;
        return new long[]{ds, de};
    }

    private static String startDay(Change change) {
        // The reported day is the change's date as given, without validation.
        return change.date;
    }

    private void endBefore(Stored store, long beginMs) {
        // A COUNT rule keeps only the occurrences before beginMs (at least 1); otherwise any COUNT
        // is dropped and UNTIL is set just before beginMs.
        java.util.Map<String, String> parts = parts(store.rrule);
        if (parts.containsKey("COUNT")) {
            // With COUNT=10 and the fourth occurrence picked, countBefore is 3, so the old series
            // keeps COUNT=3.
            parts.put("COUNT", String.valueOf(Math.max(1, countBefore(store, beginMs))));
        } else {
            parts.remove("COUNT");
            parts.put("UNTIL", untilBefore(beginMs, store.allDay));
        }
        ContentValues values = new ContentValues();
        values.put(Events.RRULE, join(parts));
        // DTSTART, DURATION, all-day flag and zone are written with the new RRULE, the same set
        // reexpand writes.
        values.put(Events.DTSTART, store.start);
        if (!store.duration.isEmpty()) values.put(Events.DURATION, store.duration);
        values.put(Events.ALL_DAY, store.allDay ? 1 : 0);
        if (!store.tz.isEmpty()) values.put(Events.EVENT_TIMEZONE, store.tz);
        cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, store.id), values, null, null);
    }

    private String restRule(Stored store, long beginMs) {
        java.util.Map<String, String> parts = parts(store.rrule);
        if (parts.containsKey("COUNT")) {
            int total = number(parts.get("COUNT"), 1);
            // Continuing the endBefore example, COUNT=10 minus 3 past occurrences leaves COUNT=7
            // for the new series; an UNTIL rule passes through unchanged.
            parts.put("COUNT", String.valueOf(Math.max(1, total - countBefore(store, beginMs))));
        }
        return join(parts);
    }

    void remove(long id, String fromDay, String span) throws Exception {
        Stored store = load(id);
        // A missing event is treated as already removed.
        if (store == null) return;
        if (store.rrule.isEmpty() || "all".equals(span)) {
            cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
            return;
        }
        long beginMs = instanceBegin(id, fromDay, store.allDay);
        if (beginMs == 0) throw new Exception("occurrence not found");
        if ("future".equals(span)) {
            // Removing "this and later" from the first occurrence or earlier deletes the whole row
            // instead of leaving an empty series.
            if (beginMs <= store.start) {
                cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null);
            } else {
                endBefore(store, beginMs);
            }
            return;
        }
        // A single occurrence is removed by a canceled exception row keyed by its original begin
        // time.
        ContentValues values = new ContentValues();
        values.put(Events.ORIGINAL_INSTANCE_TIME, beginMs);
        values.put(Events.STATUS, Events.STATUS_CANCELED);
        if (cr.insert(ContentUris.withAppendedId(Events.CONTENT_EXCEPTION_URI, id), values) == null)
            throw new Exception("not removed");
        reexpand(store);
    }

    // ---- upozornění ----

    private void alarms(long eventId, Change change, Stored fallback) {
        // A null alert leaves reminders untouched; otherwise all existing reminders are deleted
        // before new ones are added.
        if (change.alert == null) return;
        cr.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=?",
                new String[]{String.valueOf(eventId)});
        Integer a1 = minutes(change.alert, change.allDay);
        // An unparsable first alert, such as an empty string, leaves the event with no reminders
        // and HAS_ALARM is not written.
        if (a1 == null) return;
        put(eventId, a1);
        Integer a2 = change.alert2 == null ? null : minutes(change.alert2, change.allDay);
        // A second alert equal to the first is skipped so no duplicate reminder is written.
        if (a2 != null && !a2.equals(a1)) put(eventId, a2);
        // událost s upozorněním se označí příznakem hasAlarm
        ContentValues flag = new ContentValues();
        flag.put(Events.HAS_ALARM, 1);
        cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), flag, null, null);
    }

    private void put(long eventId, int minutes) {
        // upozornění nesmí shodit zapsání události, pokud by Reminders selhaly
        try {
            ContentValues v = new ContentValues();
            v.put(Reminders.EVENT_ID, eventId);
            v.put(Reminders.MINUTES, minutes);
            v.put(Reminders.METHOD, Reminders.METHOD_ALERT);
            cr.insert(Reminders.CONTENT_URI, v);
        } catch (Exception ignore) {
        }
    }

    /** m<min před> | d<dní před>@HH:MM -> minut před začátkem; u celodenních
     *  se čas HH:MM (výchozí 9:00) odečte od dní předstihu. */
    static Integer minutes(String spec, boolean allDay) {
        // "m15" gives 15; an all-day "d1@18:00" gives 1440 - 1080 = 360 minutes before midnight,
        // i.e. 18:00 the day before; for timed events the time part is ignored, so "d2@18:00"
        // gives 2880. Any other form or parse error returns null.
        try {
            if (spec.startsWith("m")) return Integer.parseInt(spec.substring(1));
            if (spec.startsWith("d")) {
                String[] parts = spec.substring(1).split("@");
                int days = Integer.parseInt(parts[0]);
                int at = 9 * 60;
                if (parts.length == 2) {
                    String[] hm = parts[1].split(":");
                    at = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
                }
                return days * 24 * 60 - (allDay ? at : 0);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    // ---- Pamatovákovo pravidlo -> RRULE ----

    static String rrule(JSONObject rule, String until, boolean allDay) {
        // Null, or an unknown unit, returns null, which applyRule writes as a non-recurring event.
        if (rule == null) return null;
        String freq = null;
        String unit = rule.optString("unit", "");
        if ("day".equals(unit)) freq = "DAILY";
        else if ("week".equals(unit)) freq = "WEEKLY";
        else if ("month".equals(unit)) freq = "MONTHLY";
        else if ("year".equals(unit)) freq = "YEARLY";
        if (freq == null) return null;
        StringBuilder out = new StringBuilder("FREQ=").append(freq);
        // An interval below 1 is raised to 1, and 1 is left out of the rule.
        int n = Math.max(1, rule.optInt("n", 1));
        if (n > 1) out.append(";INTERVAL=").append(n);

        JSONArray days = rule.optJSONArray("days");
        // Weekly day lists become BYDAY: {unit week, n 2, days [0,2]} gives
        // FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE, and out-of-range days are skipped.
        if ("WEEKLY".equals(freq) && days != null && days.length() > 0) {
            StringBuilder by = new StringBuilder();
            for (int i = 0; i < days.length(); i++) {
                int wd = days.optInt(i, -1);
                if (wd < 0 || wd >= 7) continue;
                by.append(by.length() > 0 ? "," : "").append(WEEKDAYS[wd]);
            }
            if (by.length() > 0) out.append(";BYDAY=").append(by);
        }
        // podle n-tého dne v týdnu -> BYDAY=<n><den>
        if (!"WEEKLY".equals(freq) && "weekday".equals(rule.optString("by", ""))
                && rule.has("nth") && rule.has("weekday")) {
            int wd = rule.optInt("weekday", -1);
            if (wd >= 0 && wd < 7)
                out.append(";BYDAY=").append(rule.optInt("nth", 1)).append(WEEKDAYS[wd]);
        }
        // A positive count wins over until, so both never appear together.
        int count = rule.optInt("count", 0);
        if (count > 0) out.append(";COUNT=").append(count);
        else if (until != null && !until.isEmpty())
            out.append(";UNTIL=").append(untilOf(until, allDay));
        return out.toString();
    }

    private static String untilOf(String date, boolean allDay) {
        // All-day rules end on the bare date digits; timed ones end at 23:59:59 local time on that
        // day, written as a UTC timestamp.
        if (allDay) return date.replace("-", "");
        long end = at(date, "23:59") + 59_000L;
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                "yyyyMMdd'T'HHmmss'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(end));
    }

    /** UNTIL těsně před počátkem výskytu (den, resp. sekundu předtím),
     *  aby výskyt nespadl do obou řad. */
    private static String untilBefore(long beginMs, boolean allDay) {
        // All-day series end on the UTC day before the occurrence, and timed ones one second
        // before it, so the occurrence falls only into the new series.
        if (allDay) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                    "yyyyMMdd", java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.format(new java.util.Date(beginMs - DAY));
        }
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                "yyyyMMdd'T'HHmmss'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(beginMs - 1000));
    }

    private static java.util.Map<String, String> parts(String rrule) {
        // Keys are upper-cased and a LinkedHashMap keeps their order, so join rebuilds the rule in
        // its original order; pieces without '=' or starting with '=' are dropped.
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq).toUpperCase(java.util.Locale.US),
                    part.substring(eq + 1));
        }
        return map;
    }

    private static String join(java.util.Map<String, String> map) {
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : map.entrySet())
            out.append(out.length() > 0 ? ";" : "").append(e.getKey()).append('=').append(e.getValue());
        return out.toString();
    }

    private static Change copy(Change c) {
        // Shallow copy: the rule JSONObject is shared with the original change.
        Change copy = new Change();
        copy.calendar = c.calendar;
        copy.title = c.title;
        copy.location = c.location;
        copy.notes = c.notes;
        copy.date = c.date;
        copy.endDate = c.endDate;
        copy.allDay = c.allDay;
        copy.start = c.start;
        copy.end = c.end;
        copy.span = c.span;
        copy.setRule = c.setRule;
        copy.rule = c.rule;
        copy.until = c.until;
        copy.alert = c.alert;
        copy.alert2 = c.alert2;
        return copy;
    }

    // ---- časové výpočty ----

    static java.util.Date localDay(String dateIso) {
        // Gives local midnight of the date; a null or malformed string returns null instead of
        // throwing.
        try {
            String[] parts = dateIso.split("-");
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.clear();
            c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                    Integer.parseInt(parts[2]), 0, 0, 0);
            return c.getTime();
        } catch (Exception e) {
            return null;
        }
    }

    private static long utcDay(String dateIso) {
        // Unlike localDay, a malformed date throws here and the exception reaches the caller.
        String[] parts = dateIso.split("-");
        java.util.Calendar c = java.util.Calendar.getInstance(
                java.util.TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]), 0, 0, 0);
        return c.getTimeInMillis();
    }

    /** Místní čas dne a hodin (HH:MM); neplatné datum = 0. */
    static long at(String dateIso, String hhmm) {
        // An invalid date gives 0, and a malformed time leaves local midnight of the day.
        java.util.Date day = localDay(dateIso);
        if (day == null) return 0;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(day);
        try {
            String[] hm = hhmm.split(":");
            if (hm.length == 2) {
                c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                c.set(java.util.Calendar.MINUTE, Integer.parseInt(hm[1]));
            }
        } catch (Exception ignore) {
        }
        return c.getTimeInMillis();
    }

    /** Den YYYY-MM-DD v zadaném časovém pásmu; celodenní jsou v UTC. */
    static String dayOf(long millis, boolean utc) {
        // The flag picks UTC for all-day values, matching how times stores them.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                "yyyy-MM-dd", java.util.Locale.US);
        f.setTimeZone(utc ? java.util.TimeZone.getTimeZone("UTC")
                : java.util.TimeZone.getDefault());
        return f.format(new java.util.Date(millis));
    }

    private static int days(String from, String to) {
        // Uses UTC midnights, so daylight-saving days do not skew the count; rounding guards
        // against fractional results.
        return (int) Math.round((utcDay(to) - utcDay(from)) / (double) DAY);
    }

    private static String plus(String dateIso, int delta) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                "yyyy-MM-dd", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Adds whole UTC days, so month and year rollovers come from the calendar, not from string
        // arithmetic.
        return f.format(new java.util.Date(utcDay(dateIso) + delta * DAY));
    }

    private static int number(String value, int fallback) {
        // Null or non-numeric input gives the fallback; surrounding spaces are trimmed first.
        if (value == null) return fallback;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
