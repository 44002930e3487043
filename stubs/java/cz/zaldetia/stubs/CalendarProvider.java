// Stand-in for the device's calendar provider (CalendarContract), which Robolectric lacks.
// The host registers it under CalendarContract's authority, as the device registers its own.
// It answers only what DeviceCalendarsPlugin and CalendarWriter ask: calendars, events and their
// exceptions, reminders, and instances expanded from RRULE by lib-recur. Tables are SQLite.
package cz.zaldetia.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.Duration;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1, EVENTS = 2, EVENT = 3, EXCEPTION = 4, REMINDERS = 5, INSTANCES = 6;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = CalendarContract.AUTHORITY;
        URIS.addURI(a, "calendars", CALENDARS);
        URIS.addURI(a, "events", EVENTS);
        URIS.addURI(a, "events/#", EVENT);
        URIS.addURI(a, "exception/#", EXCEPTION);
        URIS.addURI(a, "reminders", REMINDERS);
        URIS.addURI(a, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory SQLite database, so every row is lost when this provider
        // instance goes, whereas the device's calendar provider keeps its data on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                // Only the columns listed in these tables exist here, so a projection or selection
                // naming any other CalendarContract column fails with an SQLite error, where the
                // device provider knows them all.
                d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_color INTEGER,"
                        + " account_name TEXT, account_type TEXT, ownerAccount TEXT, calendar_access_level INTEGER,"
                        + " isPrimary INTEGER, visible INTEGER)");
                d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT,"
                        + " description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0,"
                        + " rrule TEXT, eventTimezone TEXT, eventStatus INTEGER, original_id INTEGER,"
                        + " originalInstanceTime INTEGER, deleted INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0)");
                d.execSQL("CREATE VIEW events_view AS SELECT events.*, calendars.calendar_color AS displayColor"
                        + " FROM events LEFT JOIN calendars ON calendars._id = events.calendar_id");
                d.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        }.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, while the device provider returns a type for
        // the URIs it serves.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        switch (URIS.match(uri)) {
            case CALENDARS:
                return db.query("calendars", projection, selection, args, null, null, order);
            case EVENTS:
                return db.query("events_view", projection, selection, args, null, null, order);
            case EVENT:
                // For a single event this stub ignores the selection, its arguments and the sort
                // order, whereas the device provider applies them on top of the id.
                return db.query("events_view", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
            case REMINDERS:
                return db.query("reminders", projection, selection, args, null, null, order);
            // This stub ignores the sort order passed in and always sorts instances by begin time,
            // and a null projection fails in the MatrixCursor built below, whereas the device
            // provider honours the order and returns default columns for a null projection.
            case INSTANCES:
                List<String> path = uri.getPathSegments();
                return instances(Long.parseLong(path.get(2)), Long.parseLong(path.get(3)), projection, selection, args);
            default:
                throw new IllegalArgumentException("not answered here: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (URIS.match(uri)) {
            case CALENDARS:
                id = db.insertOrThrow("calendars", null, values);
                break;
            case EVENTS:
                id = db.insertOrThrow("events", null, values);
                break;
            case REMINDERS:
                id = db.insertOrThrow("reminders", null, values);
                break;
            case EXCEPTION:
                id = exception(Long.parseLong(uri.getLastPathSegment()), values);
                if (id < 0) return null;
                uri = Events.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("not answered here: " + uri);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    /** An exception of one occurrence: a row of its own, tied to the series, the rest taken from it. */
    private long exception(long seriesId, ContentValues values) {
        ContentValues row = new ContentValues();
        try (Cursor c = db.query("events", null, "_id=?", new String[] {String.valueOf(seriesId)}, null, null, null)) {
            if (!c.moveToFirst()) return -1;
            for (String col : new String[] {"calendar_id", "title", "eventLocation", "description", "duration", "allDay", "eventTimezone"}) {
                int i = c.getColumnIndexOrThrow(col);
                if (!c.isNull(i)) row.put(col, c.getString(i));
            }
        }
        row.put("dtstart", values.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
        row.putAll(values);
        row.put(Events.ORIGINAL_ID, seriesId);
        row.remove(Events.RRULE);
        return db.insertOrThrow("events", null, row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // This stub updates only events/# and ignores the selection, while the device provider
        // also accepts other URIs such as calendars and reminders.
        if (URIS.match(uri) != EVENT) throw new IllegalArgumentException("not answered here: " + uri);
        int n = db.update("events", values, "_id=?", new String[] {uri.getLastPathSegment()});
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int n;
        switch (URIS.match(uri)) {
            case EVENT:
                String[] id = {uri.getLastPathSegment()};
                n = db.delete("events", "_id=? OR original_id=?", new String[] {id[0], id[0]});
                db.delete("reminders", "event_id=?", id);
                break;
            case REMINDERS:
                n = db.delete("reminders", selection, args);
                break;
            default:
                throw new IllegalArgumentException("not answered here: " + uri);
        }
        changed();
        return n;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }

    // ── instances ────────────────────────────────────────────────────────

    /** Every occurrence that overlaps [begin, end], each exception's replaced occurrence left out. */
    private Cursor instances(long begin, long end, String[] projection, String selection, String[] args) {
        String where = "deleted=0" + (selection == null ? "" : " AND (" + selection.replace(Instances.EVENT_ID, "_id") + ")");
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Cursor c = db.query("events_view", null, where, args, null, null, null)) {
            while (c.moveToNext()) {
                Map<String, Object> event = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    int type = c.getType(i);
                    event.put(c.getColumnName(i), type == Cursor.FIELD_TYPE_NULL ? null
                            : type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i));
                }
                for (long[] at : occurrences(event, begin, end)) {
                    if (replaced((Long) event.get("_id"), at[0])) continue;
                    Map<String, Object> row = new HashMap<>(event);
                    row.put(Instances.EVENT_ID, event.get("_id"));
                    row.put(Instances.BEGIN, at[0]);
                    row.put(Instances.END, at[1]);
                    rows.add(row);
                }
            }
        }
        rows.sort((a, b) -> Long.compare((Long) a.get(Instances.BEGIN), (Long) b.get(Instances.BEGIN)));
        MatrixCursor out = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            out.addRow(values);
        }
        return out;
    }

    private boolean replaced(long seriesId, long instanceBegin) {
        try (Cursor c = db.query("events", new String[] {"_id"}, "original_id=? AND originalInstanceTime=? AND deleted=0",
                new String[] {String.valueOf(seriesId), String.valueOf(instanceBegin)}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    /** {begin, end} of each occurrence overlapping the range; RRULE expanded from DTSTART. */
    private static List<long[]> occurrences(Map<String, Object> event, long begin, long end) {
        List<long[]> out = new ArrayList<>();
        long start = (Long) event.get("dtstart");
        boolean allDay = event.get("allDay") != null && (Long) event.get("allDay") != 0;
        TimeZone zone = allDay || event.get("eventTimezone") == null
                ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone((String) event.get("eventTimezone"));
        String duration = (String) event.get("duration");
        long length = event.get("dtend") != null ? (Long) event.get("dtend") - start
                : duration != null ? Duration.parse(duration).toMillis() : 0;
        String rrule = (String) event.get("rrule");
        if (rrule == null || rrule.isEmpty()) {
            if (start <= end && start + length >= begin) out.add(new long[] {start, start + length});
            return out;
        }
        try {
            DateTime first;
            if (allDay) {
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utc.setTimeInMillis(start);
                first = new DateTime(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
            } else {
                first = new DateTime(zone, start);
            }
            RecurrenceRuleIterator it = new RecurrenceRule(rrule).iterator(first);
            while (it.hasNext()) {
                long at = it.nextMillis();
                if (at > end) break;
                long to = duration != null && !allDay ? Duration.parse(duration).addTo(zone, at) : at + length;
                if (to >= begin) out.add(new long[] {at, to});
            }
        } catch (Exception bad) {
            // A rule the expander can't read gives no occurrences, as on a device.
        }
        return out;
    }
}
