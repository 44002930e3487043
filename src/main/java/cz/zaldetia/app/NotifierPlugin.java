/*
 * Schedules, shows and handles reminder notifications for the web layer, with static helpers so
 * the alarm receivers can run without a plugin instance. schedule stores each item in a JSON map
 * keyed by its id string in SharedPreferences and arms an alarm whose PendingIntent request code
 * is that id. Fire takes the due item out of the map and passes it to show, Boot re-arms future
 * items and shows recently missed ones, and Act handles the action buttons by recording widget
 * changes or queuing a postponed copy. A tap opens MainActivity with the TAP action, and opened()
 * turns that intent into an "action" event for the page.
 */
package cz.zaldetia.app;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Pending notifications live in SharedPreferences and every one of them has
 * an exact alarm. Tapping a notification opens the app with the item; the
 * action buttons handle the common steps. The boot receiver re-arms the
 * alarms, and notifications more than 12 h late are dropped.
 */
@CapacitorPlugin(name = "Notifier")
public class NotifierPlugin extends Plugin {

    /**
     * Passed as the op code to the reflective checkOpNoThrow call in autostart.
     */
    private static final int OP_AUTO_START = 10008;

    /**
     * Action of the activity intents built by openIntent; opened() ignores any intent without it.
     */
    static final String TAP = "cz.zaldetia.app.NOTIFIER_TAP";

    /**
     * Action of the alarm broadcasts; fireIntent sets it on every intent it builds.
     */
    private static final String FIRE = "cz.zaldetia.app.NOTIFIER_FIRE";
    /**
     * Prefix of the button broadcasts; actIntent appends the button name, so each button's intent
     * has a different action.
     */
    private static final String ACT = "cz.zaldetia.app.NOTIFIER_ACT";

    private static final String PREFS = "zaldetia.notifier";
    /**
     * Key of the pending-item map, a JSON object string of the form { "id" -> item }.
     */
    private static final String ITEMS = "items";
    /**
     * Key of the button-label map written by setLabels and read by label().
     */
    private static final String LABELS = "labels";
    /**
     * 12 h = 43,200,000 ms; Boot silently drops missed items older than this.
     */
    private static final long LATE_MS = 12L * 3600000L;
    /**
     * Postponed copies get ids from 800000 to 889999 (LATER_BASE plus a hash below LATER_SPAN).
     */
    private static final int LATER_BASE = 800000;
    private static final int LATER_SPAN = 90000;

    private static final String DEFAULT_CHANNEL = "pam-reminders";

    /**
     * Values of an item's actionTypeId that select the button set in show().
     */
    private static final String REMINDER_ACTIONS = "pam-reminder";
    private static final String TRAVEL_ACTIONS = "pam-travel";
    /**
     * Button action names carried in the "action" extra; IN30 is handled by Act but show() adds no
     * button for it.
     */
    private static final String DONE = "pam-done";
    private static final String TOMORROW = "pam-tomorrow";
    private static final String IN30 = "pam-in30";
    private static final String IN60 = "pam-in60";
    private static final String NAVIGATE = "pam-navigate";

    /**
     * Set to the most recently loaded plugin instance in load().
     */
    private static NotifierPlugin live;

    @Override
    public void load() {
        // load() handles the intent that started the activity, for a tap that launched the app
        // from scratch.
        live = this;
        opened(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // Delivers taps that arrive while the activity already exists, which the SINGLE_TOP flag
        // in openIntent routes here.
        opened(intent);
    }

    private void opened(Intent intent) {
        if (intent == null || !TAP.equals(intent.getAction())) return;
        String json = intent.getStringExtra("item");
        String action = intent.getStringExtra("action");
        // Consume the action so a return to the app does not replay the tap.
        intent.setAction(Intent.ACTION_MAIN);
        // The action is consumed before this check, so even an intent without an item is not seen
        // again.
        if (json == null) return;
        try {
            // The notification is cancelled by id because the navigate button, unlike a tap on the
            // notification body, does not dismiss it.
            JSONObject item = new JSONObject(json);
            ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(item.optInt("id"));
            JSObject event = new JSObject();
            event.put("actionId", action == null ? "tap" : action);
            event.put("notification", JSObject.fromJSONObject(item));
            // Retained, so an event raised before the page attaches its listener is delivered once
            // it does.
            notifyListeners("action", event, true);
        } catch (Exception ignored) {}
    }

    // --- scheduling API, the Capacitor shape -----------------------------

    @PluginMethod
    public void schedule(PluginCall call) {
        // Entries missing "id" or "at" are skipped; a repeated id overwrites the stored item, and
        // arming it again replaces its alarm because the PendingIntent matches.
        JSArray list = call.getArray("notifications", new JSArray());
        Context ctx = getContext();
        try {
            // Read the whole map, change it in memory and write it back once after the loop.
            JSONObject items = items(ctx);
            for (int i = 0; i < list.length(); i++) {
                JSONObject it = list.getJSONObject(i);
                if (!it.has("id") || !it.has("at")) continue;
                items.put(String.valueOf(it.getInt("id")), it);
                arm(ctx, it.getInt("id"), it.getLong("at"));
            }
            save(ctx, items);
            call.resolve();
        } catch (Exception e) {
            call.reject("schedule failed", e);
        }
    }

    @PluginMethod
    public void getPending(PluginCall call) {
        // Keys are iterated in the map's own order; a read failure resolves with whatever was
        // collected.
        JSArray arr = new JSArray();
        try {
            JSONObject items = items(getContext());
            Iterator<String> keys = items.keys();
            while (keys.hasNext()) arr.put(items.getJSONObject(keys.next()));
        } catch (Exception ignored) {}
        call.resolve(new JSObject().put("notifications", arr));
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Each entry needs an "id"; the stored item is removed and its alarm disarmed.
        JSArray list = call.getArray("notifications", new JSArray());
        Context ctx = getContext();
        try {
            JSONObject items = items(ctx);
            for (int i = 0; i < list.length(); i++) {
                int id = list.getJSONObject(i).getInt("id");
                items.remove(String.valueOf(id));
                disarm(ctx, id);
            }
            save(ctx, items);
        } catch (Exception ignored) {}
        call.resolve();
    }

    // --- labels of the action buttons in the user's language ------------

    @PluginMethod
    public void setLabels(PluginCall call) {
        // The payload is a flat { buttonKeyName -> localized label } map,
        // persisted verbatim for the receivers.
        prefs(getContext()).edit().putString(LABELS, call.getData().toString()).apply();
        call.resolve();
    }

    // --- MIUI autostart ------------------------------------------------

    private static boolean xiaomi() {
        // Matches on lower-cased manufacturer and brand strings together.
        String m = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();
        return m.contains("xiaomi") || m.contains("redmi") || m.contains("poco");
    }

    /** state: "granted" | "denied" | "none" (not Xiaomi) | "unknown". */
    @PluginMethod
    public void autostart(PluginCall call) {
        // Non-matching devices report "none"; on matching ones any reflection failure or
        // non-Integer result leaves "unknown".
        String state;
        if (!xiaomi()) {
            state = "none";
        } else {
            state = "unknown";
            try {
                Context ctx = getContext();
                AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
                // The int-op overload of checkOpNoThrow is looked up and called reflectively.
                Method m = AppOpsManager.class.getMethod(
                        "checkOpNoThrow", int.class, int.class, String.class);
                Object result = m.invoke(ops, OP_AUTO_START,
                        ctx.getApplicationInfo().uid, ctx.getPackageName());
                if (result instanceof Integer) {
                    // Any mode other than MODE_ALLOWED is reported as "denied".
                    state = ((Integer) result) == AppOpsManager.MODE_ALLOWED ? "granted" : "denied";
                }
            } catch (Throwable ignored) {}
        }
        call.resolve(new JSObject().put("state", state));
    }

    @PluginMethod
    public void openAutostart(PluginCall call) {
        // Opens the vendor's autostart screen by explicit component; if starting it throws, the
        // app's system details page opens instead, and the call resolves either way.
        Context ctx = getContext();
        try {
            Intent i = new Intent();
            i.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            // Fall back to the app details page so the user can find it.
            try {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    // --- shared storage used by the alarm receivers ---------------------

    private static SharedPreferences prefs(Context ctx) {
        // One private preferences file shared by the plugin methods and the receivers.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparsable store reads as an empty map, so the next save overwrites it.
     */
    private static JSONObject items(Context ctx) {
        try {
            return new JSONObject(prefs(ctx).getString(ITEMS, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void save(Context ctx, JSONObject items) {
        // apply() writes asynchronously; the in-memory preferences see the new value at once.
        prefs(ctx).edit().putString(ITEMS, items.toString()).apply();
    }

    /**
     * Returns the stored label for key, or fallback when the map is absent, unparsable or holds an
     * empty string.
     */
    static String label(Context ctx, String key, String fallback) {
        try {
            String v = new JSONObject(prefs(ctx).getString(LABELS, "{}")).optString(key, "");
            if (!v.isEmpty()) return v;
        } catch (Exception ignored) {}
        return fallback;
    }

    // --- alarms ----------------------------------------------------------

    private static PendingIntent fireIntent(Context ctx, int id, int flags) {
        // The request code is the notification id, so every id owns exactly one alarm
        // PendingIntent and arm/disarm find it again.
        Intent i = new Intent(ctx, Fire.class).setAction(FIRE).putExtra("id", id);
        return PendingIntent.getBroadcast(ctx, id, i, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void arm(Context ctx, int id, long at) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = fireIntent(ctx, id, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // setExactAndAllowWhileIdle throws SecurityException when exact alarms are not
            // permitted; the inexact call still wakes the device, only without a guaranteed time.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    private static void disarm(Context ctx, int id) {
        // FLAG_NO_CREATE returns null when nothing was ever armed for the id, which makes disarm a
        // no-op.
        PendingIntent pi = fireIntent(ctx, id, PendingIntent.FLAG_NO_CREATE);
        if (pi == null) return;
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        pi.cancel();
    }

    /** Re-times a notification that is still pending; changes under a minute
     *  are ignored, and a time that is already past shows it immediately. */
    static void move(Context ctx, int id, long at, String body) {
        try {
            JSONObject items = items(ctx);
            JSONObject it = items.optJSONObject(String.valueOf(id));
            // Unknown ids are ignored, and so are shifts under 60 s: moving 10:00:00 to 10:00:59
            // changes nothing, while moving it to 10:01:00 re-times it.
            if (it == null || Math.abs(it.optLong("at", 0) - at) < 60000) return;
            it.put("at", at);
            it.put("body", body);
            // The item leaves the store and loses its alarm before show(), so it cannot be shown a
            // second time.
            if (at <= System.currentTimeMillis()) {
                // Moved to the past meaning "now": fire it directly.
                items.remove(String.valueOf(id));
                save(ctx, items);
                disarm(ctx, id);
                show(ctx, it);
            } else {
                items.put(String.valueOf(id), it);
                save(ctx, items);
                arm(ctx, id, at);
            }
        } catch (Exception ignored) {}
    }

    /** The id of a postponed copy is derived deterministically from the
     *  reminder id, so repeated postponements reuse the same id. */
    private static int laterId(String reminderId) {
        // Example: "ab" gives h = 97, then (97·31 + 98) % 90000 = 3105, id 803105. Because h stays
        // below 90000, h·31 + char never overflows int.
        int h = 0;
        for (int i = 0; i < reminderId.length(); i++) h = (h * 31 + reminderId.charAt(i)) % LATER_SPAN;
        return LATER_BASE + h;
    }

    private static String reminderOf(JSONObject item) {
        JSONObject extra = item.optJSONObject("extra");
        // Items without an "extra" object or a reminderId yield "", which callers treat as "no
        // reminder".
        return extra == null ? "" : extra.optString("reminderId", "");
    }

    /** Remove anything still pending for the reminder (for example a postponed
     *  "later" copy) so it cannot resurface. */
    private static void dropReminder(Context ctx, String reminderId) {
        // Without this early return, an empty id would match every item that has no reminderId.
        if (reminderId.isEmpty()) return;
        try {
            JSONObject items = items(ctx);
            // Matching keys are collected first and removed afterwards, so the key iterator never
            // sees the map change.
            List<String> drop = new ArrayList<>();
            Iterator<String> it = items.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject o = items.getJSONObject(k);
                if (reminderId.equals(reminderOf(o))) drop.add(k);
            }
            for (String k : drop) {
                items.remove(k);
                // Keys were written with String.valueOf(int), so they parse back to the alarm id.
                disarm(ctx, Integer.parseInt(k));
            }
            save(ctx, items);
        } catch (Exception ignored) {}
    }

    private static PendingIntent actIntent(Context ctx, JSONObject item, String action) {
        Intent i = new Intent(ctx, Act.class).setAction(ACT + "." + action)
                .putExtra("item", item.toString()).putExtra("action", action);
        // All buttons of one notification share the id as request code; the differing action keeps
        // their PendingIntents and item extras separate.
        return PendingIntent.getBroadcast(ctx, item.optInt("id"), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent openIntent(Context ctx, JSONObject item, String action) {
        Intent i = new Intent(ctx, MainActivity.class).setAction(TAP)
                .putExtra("item", item.toString()).putExtra("action", action)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // tap and navigate get distinct request codes so that their
        // PendingIntents and extras are kept apart.
        int requestCode = item.optInt("id") * 2 + ("tap".equals(action) ? 0 : 1);
        // Example: id 7 uses request code 14 for a tap and 15 for navigate.
        return PendingIntent.getActivity(ctx, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void show(Context ctx, JSONObject item) {
        String channel = item.optString("channelId", "");
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 26 there are no channels to look up, so only an empty channelId switches to
        // the default.
        if (channel.isEmpty() || (Build.VERSION.SDK_INT >= 26
                && nm.getNotificationChannel(channel) == null)) {
            // The default channel is created at high importance the first time it is needed.
            channel = DEFAULT_CHANNEL; // the requested channel does not exist
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channel) == null) {
                nm.createNotificationChannel(new NotificationChannel(channel, "Připomínky",
                        NotificationManager.IMPORTANCE_HIGH));
            }
        }
        String body = item.optString("body", "");
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_zaldetia)
                // A monochrome small icon takes its on-screen color from here.
                .setColor(Color.parseColor("#1E3A66"))
                .setContentTitle(item.optString("title", "Pamatovák"))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setWhen(item.optLong("at", System.currentTimeMillis()))
                .setShowWhen(true)
                .setContentIntent(openIntent(ctx, item, "tap"));
        // Grouping only when the web layer sent a group.
        String group = item.optString("group", "");
        if (!group.isEmpty()) b.setGroup(group);
        String type = item.optString("actionTypeId", "");
        if (REMINDER_ACTIONS.equals(type)) {
            b.addAction(0, label(ctx, "done", "Splněno"), actIntent(ctx, item, DONE));
            b.addAction(0, label(ctx, "in60", "Za hodinu"), actIntent(ctx, item, IN60));
            b.addAction(0, label(ctx, "tomorrow", "Zítra"), actIntent(ctx, item, TOMORROW));
        } else if (TRAVEL_ACTIONS.equals(type)) {
            // Navigate opens the app directly instead of going through the Act receiver.
            b.addAction(0, label(ctx, "navigate", "Navigovat"), openIntent(ctx, item, NAVIGATE));
        }
        try {
            // A SecurityException from notify is swallowed, so the notification is simply not
            // shown.
            nm.notify(item.optInt("id"), b.build());
        } catch (SecurityException ignored) {}
    }

    // --- receivers --------------------------------------------------------

    /** Fires when a scheduled alarm comes due. */
    public static class Fire extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The default -1 matches no stored key, so a broadcast without an id does nothing.
            int id = intent.getIntExtra("id", -1);
            try {
                JSONObject items = items(ctx);
                JSONObject item = items.optJSONObject(String.valueOf(id));
                if (item == null) return;
                // The item is removed before it is shown, so getPending no longer lists it and a
                // repeated broadcast finds nothing.
                items.remove(String.valueOf(id));
                save(ctx, items);
                show(ctx, item);
            } catch (Exception ignored) {}
        }
    }

    /** Re-arms the queue after a reboot or an app reinstall. */
    public static class Boot extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Only boot completion and replacement of this app's package are handled; any other
            // action returns.
            String a = intent.getAction();
            if (!Intent.ACTION_BOOT_COMPLETED.equals(a)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) return;
            try {
                JSONObject items = items(ctx);
                long now = new Date().getTime();
                List<String> drop = new ArrayList<>();
                Iterator<String> it = items.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    JSONObject item = items.getJSONObject(k);
                    long at = item.optLong("at", 0);
                    // Example: if now is 20:00, an item due at 21:00 is re-armed, one due at 09:00
                    // (11 h late) is shown, and one due at 07:00 (13 h late) is dropped without
                    // showing.
                    if (at > now) {
                        arm(ctx, item.optInt("id"), at);
                    } else {
                        drop.add(k);
                        // Anything missed while the phone was off: show it
                        // unless it is more than 12 hours late.
                        if (now - at <= LATE_MS) show(ctx, item);
                    }
                }
                for (String k : drop) items.remove(k);
                // Re-arming leaves the store unchanged, so it is written only when something was
                // dropped.
                if (!drop.isEmpty()) save(ctx, items);
            } catch (Exception ignored) {}
        }
    }

    /** Handles the action buttons; postpone arms a new alarm +30/60 min. */
    public static class Act extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getStringExtra("action");
            String json = intent.getStringExtra("item");
            // Broadcasts without an action or an item are ignored.
            if (action == null || json == null) return;
            try {
                JSONObject item = new JSONObject(json);
                JSONObject extra = item.optJSONObject("extra");
                String reminderId = reminderOf(item);
                String due = extra == null ? "" : extra.optString("due", "");
                ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(item.optInt("id"));
                // Without a reminderId, the notification is only dismissed.
                if (reminderId.isEmpty()) return;
                if (DONE.equals(action)) {
                    WidgetData.addDone(ctx, reminderId, due);
                    // Drop any still-pending copies (a running "later" alarm)
                    // so the completed reminder cannot fire again.
                    dropReminder(ctx, reminderId);
                } else if (TOMORROW.equals(action)) {
                    // Calendar starts at the current local time, so the new date is the same time
                    // of day one day later, as formatted by WidgetData.iso.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    WidgetData.addMoved(ctx, reminderId, due, WidgetData.iso(cal.getTime()));
                    // Whatever is still queued for this reminder is dropped.
                    dropReminder(ctx, reminderId);
                } else if (IN30.equals(action) || IN60.equals(action)) {
                    // The copy keeps the original item's title, body and extra but takes the
                    // derived id; a second postponement of the same reminder reuses the id and so
                    // replaces the first copy and its alarm.
                    int id = laterId(reminderId);
                    long at = System.currentTimeMillis()
                            + (IN30.equals(action) ? 30 : 60) * 60000L;
                    item.put("id", id);
                    item.put("at", at);
                    JSONObject items = items(ctx);
                    items.put(String.valueOf(id), item);
                    save(ctx, items);
                    arm(ctx, id, at);
                    return; // no widget change for a postponement
                }
                // Reached only after done or tomorrow, the branches that changed widget data.
                ZaldetiaWidgets.refresh(ctx);
                WidgetBridgePlugin.queued();
            } catch (Exception ignored) {}
        }
    }
}
