/*
 * Drives MainActivity under Robolectric as a device and its page would, and reports what a user
 * would notice. Page calls go in through the web view's androidBridge MessageHandler as Capacitor
 * message JSON. Replies come back as fromNative scripts that RecordingWebView records in a shared
 * list, and call() and toPage() read them from there. Device steps such as timeTo, boot, back,
 * widget and notification taps end with settle(), which drains the main looper and waits for the
 * app's worker threads; several then pass started activities on through
 * deliverStartedActivities(). changes() compares page scripts, notifications, alarms, window state
 * and widget renderings with the snapshot from its previous call, returns the differences and
 * keeps the new snapshot. launch() must run first, since most steps use controller and activity.
 */
package cz.zaldetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import cz.zaldetia.app.DayWidgets;
import cz.zaldetia.app.MainActivity;
import cz.zaldetia.app.ZaldetiaWidgets;
import cz.zaldetia.stubs.CalendarProvider;
import cz.zaldetia.stubs.ContactsProvider;
import cz.zaldetia.stubs.KeyStoreProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Android host's part that Robolectric does not play by itself: it launches MainActivity,
 * posts the page's messages through Capacitor's own MessageHandler, and plays the device (clock
 * and alarms, boot, Back, links, widgets, notifications, permissions, location, providers).
 * After each step {@link #changes()} tells what the app did, as a user would see it.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Callback ids handed to the page's messages, counting up from 1 for the life of this host.
     */
    private int nextCallback = 1;
    /**
     * Index into RecordingWebView.scripts of the first script toPage() has not yet reported.
     */
    private int seenScripts;
    /**
     * Open listener callbacks: callbackId to "pluginId.eventName", so toPage() can print their
     * replies as events.
     */
    private final Map<String, String> listeners = new TreeMap<>();
    /**
     * Last-seen description of each active notification by id, which changes() diffs against.
     */
    private final Map<Integer, String> notifications = new TreeMap<>();
    /**
     * The alarms scheduled at the last look, kept to find new and cancelled ones.
     */
    private final List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
    /**
     * Placed widgets in placing order, each with its last reported rendering. An id starts with
     * "", so the first look always reports it.
     */
    private final Map<Integer, String> widgets = new LinkedHashMap<>();
    /**
     * Last reported window state; being empty, it makes the first look with an activity report the
     * window.
     */
    private String window = "";
    private boolean movedBack;

    /** Launches the app as the launcher does, or with the given intent (a deep link, say). */
    public Host launch(Intent intent) {
        // Registers a WebView package with Robolectric before the activity builds its web view.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Recorded scripts and widget views are static, so a new launch clears what an earlier one
        // left.
        synchronized (RecordingWebView.scripts) {
            RecordingWebView.scripts.clear();
        }
        LauncherWidgets.shown.clear();
        // The device's own providers, which Robolectric lacks: the stand-ins of stubs/.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new KeyStoreProvider());
        }
        try (ContentProviderClient calendars = app.getContentResolver().acquireContentProviderClient(CalendarContract.AUTHORITY)) {
            // A null client means no provider answers the calendar authority yet. Both the
            // calendar and the contacts provider are registered together on that first launch.
            if (calendars == null) {
                Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
                Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class,
                intent != null ? intent : new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
        // setup() runs create, start and resume, so the page's bridge is live before settle() runs
        // queued work.
        activity = controller.setup().get();
        settle();
        return this;
    }

    public Bridge bridge() {
        return activity.getBridge();
    }

    // ── the page ─────────────────────────────────────────────────────────

    /**
     * Posts a page call; waits for its reply (or a pending permission request) up to 10 s and
     * returns the reply as the page gets it, or null.
     */
    public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
        // Each call gets a fresh id; call() finds its reply by this id and toPage() finds listener
        // events by it.
        String id = String.valueOf(nextCallback++);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", method).put("options", options == null ? new JSONObject() : options)
                .put("type", "message");
        ((MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // A listener's callback stays open: its replies are the plugin's events.
        if (method.equals("addListener")) {
            listeners.put(id, pluginId + "." + message.getJSONObject("options").optString("eventName"));
            settle();
            return null;
        }
        // Waits up to 10 s. The main looper is idled every 5 ms so the plugin can answer. The wait
        // also stops when a permission dialog is pending, since the reply only comes after
        // answer().
        long until = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < until && !replied(id) && pendingPermission() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        settle();
        // Null both on a 10 s timeout and when a permission request stopped the wait.
        return replied(id) ? reply(id) : null;
    }

    /** Posts a page call given as JSON text, for short tests. */
    public JSONObject call(String pluginId, String method, String options) throws Exception {
        return call(pluginId, method, new JSONObject(options));
    }

    private boolean replied(String id) {
        return reply(id) != null;
    }

    private JSONObject reply(String id) {
        synchronized (RecordingWebView.scripts) {
            for (String s : RecordingWebView.scripts) {
                // The first recorded fromNative script whose JSON holds this callbackId is the
                // reply, so a later reply with the same id is not seen here.
                if (s.startsWith("window.Capacitor.fromNative(") && s.contains("\"callbackId\":\"" + id + "\"")) {
                    try {
                        // 28 is the length of "window.Capacitor.fromNative(", and the final
                        // character, the closing parenthesis, is dropped, which leaves the JSON
                        // argument.
                        return new JSONObject(s.substring(28, s.length() - 1));
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /** The replies and events sent to the page since the last look, as the page receives them. */
    public List<String> toPage() {
        List<String> out = new ArrayList<>();
        synchronized (RecordingWebView.scripts) {
            // Only scripts recorded since the last look are read; the cursor moves to the end, so
            // each script is reported once.
            for (; seenScripts < RecordingWebView.scripts.size(); seenScripts++) {
                String s = RecordingWebView.scripts.get(seenScripts);
                if (s.startsWith("window.Capacitor.fromNative(")) {
                    try {
                        JSONObject m = new JSONObject(s.substring(28, s.length() - 1));
                        String event = listeners.get(m.optString("callbackId"));
                        if (event != null) {
                            // A reply on a listener's callback is shown as "event plugin.event
                            // {data}" rather than as a raw reply.
                            out.add("event " + event + " " + m.optJSONObject("data"));
                        } else {
                            // callbackId and save are dropped, so replies print the same whatever
                            // id they got.
                            m.remove("callbackId");
                            m.remove("save");
                            out.add(m.toString());
                        }
                    } catch (Exception e) {
                        out.add(s);
                    }
                } else if (!s.contains("zaldetiaBack")) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    // ── the device ───────────────────────────────────────────────────────

    /**
     * Runs what the main thread has queued, and waits (up to 10 s) for the plain threads that the
     * app starts for its network calls to end.
     */
    public void settle() {
        long until = System.nanoTime() + 10_000_000_000L;
        try {
            // At least three passes of idle plus 10 ms sleep. After that it keeps going while
            // working() finds a worker thread, up to 10 s from the start.
            for (int i = 0; i < 3 || (working() && System.nanoTime() < until); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (InterruptedException ignored) {
        }
        // One more idle, so work posted by a thread that ended during the last sleep still runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Counts live non-daemon threads that keep Thread's default "Thread-N" name; named or
            // daemon threads are not waited for.
            if (t.isAlive() && !t.isDaemon() && t.getName().startsWith("Thread-")) return true;
        }
        return false;
    }

    /**
     * Lets time pass to the given wall-clock moment, delivering the alarms that come due. Under
     * bin/start the wall clock itself moves (libfaketime reads its offset from the file named by
     * FAKETIME_TIMESTAMP_FILE); elsewhere only the alarms and the main thread's queue move.
     */
    public void timeTo(long millis) {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Each turn picks the earliest alarm due at or before the target, moves time to it, fires
        // it and repeats. Alarms set by a fired alarm are therefore seen too if they fall before
        // the target.
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
                // On equal trigger times the first alarm in the shadow's list wins, since only a
                // strictly earlier time replaces it.
                if (a.getTriggerAtMs() <= millis && (next == null || a.getTriggerAtMs() < next.getTriggerAtMs())) next = a;
            }
            long to = next == null ? millis : next.getTriggerAtMs();
            long now = System.currentTimeMillis();
            // An alarm already due (trigger at or before now) fires without moving the clock.
            // Example: now 1000, alarm at 900, target 5000: it fires at once, then time moves 4000
            // ms to the target.
            if (to > now) {
                moveWallClock(to - now);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(to - now));
            }
            if (next == null) break;
            // Any activity the alarm's receiver starts is handed on after the app's work has
            // settled.
            shadowOf(am).fireAlarm(next);
            settle();
            deliverStartedActivities();
        }
        settle();
    }

    private static void moveWallClock(long byMillis) {
        String file = System.getenv("FAKETIME_TIMESTAMP_FILE");
        // Without the variable, only the alarms and the looper move.
        if (file == null) return;
        try {
            java.nio.file.Path p = java.nio.file.Paths.get(file);
            // The file holds "+seconds"; the plus sign is dropped before parsing.
            long offset = Long.parseLong(new String(java.nio.file.Files.readAllBytes(p)).trim().replace("+", ""));
            // Written aside and renamed, so libfaketime never reads a half-written offset.
            java.nio.file.Path next = java.nio.file.Paths.get(file + ".next");
            // Rounds milliseconds up to whole seconds: offset 3600 moved by 1500 ms gives 3600 +
            // 2499 / 1000, written as "+3602".
            java.nio.file.Files.write(next, ("+" + (offset + (byMillis + 999) / 1000)).getBytes());
            java.nio.file.Files.move(next, p, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A restart: alarms and notifications are gone, then BOOT_COMPLETED is broadcast. */
    public void boot() {
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Each scheduled alarm is cancelled by its own PendingIntent before the boot broadcast.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        app.getSystemService(NotificationManager.class).cancelAll();
        // setPackage limits the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        settle();
    }

    /** Presses Back with the page's zaldetiaBack() yielding the given answer. */
    public void back(String answer) {
        // Static, so this answer stays for later Back presses until changed.
        RecordingWebView.backAnswer = answer;
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    /** Hands an intent to the running activity, as Android does for a singleTask activity. */
    public void newIntent(Intent intent) {
        controller.newIntent(intent);
        settle();
    }

    public void night(boolean on) {
        Configuration c = new Configuration(app.getResources().getConfiguration());
        // Only the night bits of uiMode are replaced; the UI mode type bits are kept.
        c.uiMode = (c.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (on ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        // Passes the changed configuration to the running activity through the controller.
        controller.configurationChange(c);
        settle();
    }

    public void location(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current wall and elapsed-realtime times, so the fix reads as just
        // taken.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    public void grant(String... permissions) {
        for (String p : permissions) {
            // Exact-alarm access goes through ShadowAlarmManager's switch rather than a granted
            // permission; every other name is granted on the application.
            if (p.equals("android.permission.SCHEDULE_EXACT_ALARM")) ShadowAlarmManager.setCanScheduleExactAlarms(true);
            else shadowOf(app).grantPermissions(p);
        }
    }

    /** Answers the permission request the app has pending, as the user would in the dialog. */
    public boolean answer(boolean grant) {
        ShadowActivity.PermissionsRequest r = pendingPermission();
        // False when no new request is pending, including when the last one was already answered.
        if (r == null) return false;
        // Remembered so pendingPermission() stops reporting this request once it is answered.
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (grant) shadowOf(app).grantPermissions(r.requestedPermissions[i]);
            // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
            results[i] = grant ? 0 : -1;
        }
        // Delivered as the system delivers the dialog's answer.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Sent with the key the framework uses for permission results, so the activity's result
        // handling treats it as the real dialog's answer.
        shadowActivity().internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, data);
        settle();
        return true;
    }

    public Uri insert(String uri, JSONObject values) throws Exception {
        ContentValues v = new ContentValues();
        for (Iterator<String> k = values.keys(); k.hasNext(); ) {
            String key = k.next();
            Object o = values.get(key);
            // JSON null becomes a null column. Integers and longs are stored as long, other
            // numbers as double, booleans as 1 or 0, and anything else as its string form.
            if (o == JSONObject.NULL) v.putNull(key);
            else if (o instanceof Integer || o instanceof Long) v.put(key, ((Number) o).longValue());
            else if (o instanceof Number) v.put(key, ((Number) o).doubleValue());
            else if (o instanceof Boolean) v.put(key, (Boolean) o ? 1 : 0);
            else v.put(key, o.toString());
        }
        // Inserted through the app's ContentResolver, so a registered provider handles it as on a
        // device.
        Uri out = app.getContentResolver().insert(Uri.parse(uri), v);
        settle();
        return out;
    }

    // ── widgets ──────────────────────────────────────────────────────────

    private static final Map<String, Class<? extends AppWidgetProvider>> KINDS = new LinkedHashMap<>();
    static {
        // The kinds placeWidget accepts, each with its provider class.
        KINDS.put("reminders", ZaldetiaWidgets.Reminders.class);
        KINDS.put("agenda", ZaldetiaWidgets.Agenda.class);
        KINDS.put("month", DayWidgets.Month.class);
        KINDS.put("timeline", DayWidgets.Timeline.class);
    }

    /** Places a widget of the kind on the home screen; returns its id. */
    public int placeWidget(String kind) {
        Class<? extends AppWidgetProvider> cls = KINDS.get(kind);
        if (cls == null) throw new IllegalArgumentException("no widget " + kind);
        // month and timeline have their own layouts; reminders and agenda both use widget_list.
        int layout = app.getResources().getIdentifier(kind.equals("month") ? "widget_month"
                : kind.equals("timeline") ? "widget_timeline" : "widget_list", "layout", app.getPackageName());
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(cls, layout);
        widgets.put(id, "");
        settle();
        return id;
    }

    /** Resizes a widget: the launcher hands the provider new size options. */
    public void resize(int id, int minWidthDp, int maxHeightDp) {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeightDp);
        // Both sizes are in dp. Only minimum width and maximum height are given, so the provider
        // sees just those two options.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, o);
        settle();
    }

    /** A widget as the launcher shows it: its last views applied in an AppWidgetHostView. */
    public View widget(int id) {
        AppWidgetHostView view = new AppWidgetHostView(app);
        view.setAppWidget(id, AppWidgetManager.getInstance(app).getAppWidgetInfo(id));
        // Applies the views the provider last passed to updateAppWidget, as kept by
        // LauncherWidgets.
        view.addView(LauncherWidgets.shown.get(id).apply(app, view));
        // The launcher's list adapter runs the app's RemoteViewsService for the rows, and the
        // list lays them out as its children.
        ListView list = find(view, ListView.class);
        if (list != null && list.getAdapter() instanceof RemoteViewsAdapter) {
            Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
            RemoteViewsService.RemoteViewsFactory factory;
            try {
                Class<? extends RemoteViewsService> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
                // Starts the service named by the list's intent and asks it for its factory, as
                // the launcher does.
                factory = Robolectric.buildService(cls, intent).create().get().onGetViewFactory(intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Runs create, then a data refresh, before the count is read, as the factory's
            // contract orders.
            factory.onCreate();
            factory.onDataSetChanged();
            List<RemoteViews> rows = new ArrayList<>();
            for (int i = 0; i < factory.getCount(); i++) {
                RemoteViews row = factory.getViewAt(i);
                // As RemoteViewsService hands them on: rows of a collection.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                rows.add(row);
            }
            // The list is given a plain adapter over the prebuilt rows, so it can lay them out
            // without a remote binding.
            list.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return rows.size(); }
                @Override public Object getItem(int i) { return rows.get(i); }
                @Override public long getItemId(int i) { return factory.getItemId(i); }
                @Override public View getView(int i, View old, ViewGroup parent) { return rows.get(i).apply(app, parent); }
            });
            // A fixed 1000 by 4000 pixel layout makes the ListView create child views for rows;
            // rows(ListView) reads only those children, so rows past that height are not listed.
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1000, 4000);
        }
        settle();
        return view;
    }

    /** The rows of a list widget, built by the app's own RemoteViewsService. */
    public List<View> rows(int id) {
        // Builds a fresh rendering on each call, so the rows reflect the provider's latest data.
        return rows(find(widget(id), ListView.class));
    }

    private static List<View> rows(ListView list) {
        List<View> out = new ArrayList<>();
        // Empty when the widget has no list.
        for (int i = 0; list != null && i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** Taps a widget: its whole area, or a list row (tick = the row's tick). */
    public void tapWidget(int id, int row, boolean tick) {
        View root = widget(id);
        if (row < 0) {
            // Clicks the first view with a click listener in depth-first order, starting at the
            // root.
            clickable(root).performClick();
        } else {
            ListView list = find(root, ListView.class);
            View v = rows(list).get(row);
            if (tick) {
                // A tick clicks the row's row_tick view. A plain row tap goes through the list's
                // item click, with the row number as both position and id.
                v.findViewById(app.getResources().getIdentifier("row_tick", "id", app.getPackageName())).performClick();
            } else {
                list.performItemClick(v, row, row);
            }
        }
        settle();
        // Any activity the tap's intent started is passed on to the app.
        deliverStartedActivities();
    }

    private static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T c = find(((ViewGroup) v).getChildAt(i), type);
                if (c != null) return c;
            }
        }
        return null;
    }

    /** What a view shows: its visible texts and bitmap sizes, in layout order. */
    public static String shows(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString().trim();
    }

    private static void collect(View v, StringBuilder out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        // Visible text is quoted and bitmaps are shown by size. Hidden views and their children
        // are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            android.graphics.Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            if (b != null) out.append(" [bitmap ").append(b.getWidth()).append('x').append(b.getHeight()).append(']');
        }
        // List children are not walked; changes() reports rows one per line instead.
        if (v instanceof ViewGroup && !(v instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    // ── notifications ────────────────────────────────────────────────────

    public StatusBarNotification notification(int id) {
        // Null when no active notification has this id.
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == id) return n;
        }
        return null;
    }

    /** Taps a notification (button < 0) or one of its buttons, as the system UI sends them. */
    public void tapNotification(int id, int button) throws Exception {
        if (notification(id) == null) throw new IllegalArgumentException("no notification " + id);
        Notification n = notification(id).getNotification();
        if (button < 0) {
            n.contentIntent.send();
            // The host cancels an auto-cancel notification itself after sending its content
            // intent, as the system UI would.
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) app.getSystemService(NotificationManager.class).cancel(id);
        } else {
            // button indexes the notification's actions in order.
            n.actions[button].actionIntent.send();
        }
        settle();
        deliverStartedActivities();
    }

    /** Activities the app starts: ours comes to the front with the intent; others are listed. */
    private final List<String> started = new ArrayList<>();

    private void deliverStartedActivities() {
        Intent i;
        // Drains every started activity. Each is recorded for changes(); those aimed at
        // MainActivity go to the running activity through newIntent().
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(describe(i));
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                newIntent(i);
            }
        }
    }

    private ShadowActivity.PermissionsRequest answered;

    private ShadowActivity.PermissionsRequest pendingPermission() {
        ShadowActivity.PermissionsRequest r = shadowActivity().getLastRequestedPermission();
        // Compared by identity: the last answered request stays in the shadow, so it counts as
        // pending only when a new request object appears.
        return r == answered ? null : r;
    }

    private ShadowActivity shadowActivity() {
        return shadowOf((Activity) activity);
    }

    private static String describe(Intent i) {
        // Action, data and short class name, each left out when absent.
        return (i.getAction() == null ? "" : i.getAction())
                + (i.getData() == null ? "" : " " + i.getData())
                + (i.getComponent() == null ? "" : " " + i.getComponent().getShortClassName());
    }

    // ── what changed ─────────────────────────────────────────────────────

    /** Everything the user would notice since the last look, one line each. */
    public List<String> changes() {
        // Activities started since the last step are handed on first, so their effects show in
        // this look.
        deliverStartedActivities();
        List<String> out = new ArrayList<>();
        for (String s : toPage()) out.add("page <- " + s);
        Map<Integer, String> now = new TreeMap<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification x = n.getNotification();
            StringBuilder d = new StringBuilder("\"" + x.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + x.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            if (x.actions != null) for (Notification.Action a : x.actions) d.append(" [").append(a.title).append(']');
            if (x.fullScreenIntent != null) d.append(" full-screen");
            now.put(n.getId(), d.toString());
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            // Reported when the id is new or its title, text, action titles or full-screen mark
            // differ from the last look.
            if (!e.getValue().equals(notifications.get(e.getKey()))) out.add("notification " + e.getKey() + ": " + e.getValue());
        }
        for (Integer id : notifications.keySet()) if (!now.containsKey(id)) out.add("notification " + id + " removed");
        // The current set becomes the baseline for the next look.
        notifications.clear();
        notifications.putAll(now);
        List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm a : set) {
            // An alarm not in the last look's list is reported with its time in the default zone,
            // marked when it is an alarm clock.
            if (!alarms.contains(a)) {
                Intent i = shadowOf(a.operation).getSavedIntent();
                out.add("alarm at " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(a.getTriggerAtMs()))
                        + (a.getAlarmClockInfo() != null ? " (alarm clock)" : "") + ": " + describe(i));
            }
        }
        for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
            boolean replaced = false;
            // An old alarm counts as replaced when any current alarm uses the same PendingIntent.
            // So a rescheduled alarm is reported as new but not as cancelled.
            for (ShadowAlarmManager.ScheduledAlarm b : set) replaced |= b.operation.equals(a.operation);
            if (!replaced) out.add("alarm cancelled: " + describe(shadowOf(a.operation).getSavedIntent()));
        }
        alarms.clear();
        alarms.addAll(set);
        for (String s : started) out.add("activity started: " + s);
        started.clear();
        if (activity != null) {
            android.view.Window w = activity.getWindow();
            WindowInsetsController c = w.getInsetsController();
            // Without an insets controller, the appearance reads as 0, so both bar kinds report
            // light icons.
            int look = c == null ? 0 : c.getSystemBarsAppearance();
            String state = "keep-screen-on " + ((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? "on" : "off")
                    + ", status bar icons " + ((look & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0 ? "dark (light bars)" : "light (dark bars)")
                    + ", navigation bar icons " + ((look & WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) != 0 ? "dark (light bars)" : "light (dark bars)");
            if (!state.equals(window)) out.add("window: " + state);
            window = state;
            boolean back = shadowActivity().isTaskMovedToBack();
            // Only the change into moved-back is reported, not each look while it stays there.
            if (back && !movedBack) out.add("task moved to the back");
            movedBack = back;
        }
        for (Map.Entry<Integer, String> e : widgets.entrySet()) {
            // Each look renders every placed widget again through widget(), which settles. A line
            // is added only when the text, rows included, differs from the last rendering.
            StringBuilder w = new StringBuilder("widget " + e.getKey() + ": " + shows(widget(e.getKey())));
            int n = 0;
            for (View row : rows(e.getKey())) w.append("\n  row ").append(n++).append(": ").append(shows(row));
            if (!w.toString().equals(e.getValue())) out.add(w.toString());
            e.setValue(w.toString());
        }
        return out;
    }

}
