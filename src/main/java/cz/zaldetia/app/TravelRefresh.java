/*
 * Keeps a stored list of upcoming trips and, through alarms delivered to the nested Receiver,
 * reads the device's last known location, asks a routing service for travel time to each trip's
 * place and derives a leave-by time from it. setPlan stores the list and starts the alarm chain.
 * Each CHECK broadcast runs refresh, which passes at most two nearby trips to apply, and then
 * scheduleCheck arms the next alarm. A second piece of state, the live JSON, backs an ongoing
 * notification that setLive shows or schedules through the SHOW alarm and that apply updates with
 * the new leave time.
 */
package cz.zaldetia.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

// Provozní základ funkce „Vyrazit“: podle polohy zjistí dobu cesty k blížícím se událostem,
// posune připomínku odchodu a obnoví průběžnou notifikaci.
final class TravelRefresh {

    // Sledovací okno tři hodiny před začátkem, uvnitř něj kontrola každých patnáct minut.
    private static final long EVERY_MS = 15 * 60_000L;
    private static final long WATCH_MS = 3 * 60 * 60_000L;
    private static final String API = "https://route-api.example/api/route";
    private static final String PREFS = "zaldetia.travel";
    private static final String PLAN = "plan";
    private static final String CHECK = "cz.zaldetia.app.TRAVEL_CHECK";
    private static final String SHOW = "cz.zaldetia.app.TRAVEL_LIVE";
    private static final String LIVE = "live";
    private static final String CHANNEL = "pam-travel-live";
    /**
     * Notification ID shared by showLive, shown and setLive's cancel; shown() recognises the live
     * notification only by this ID.
     */
    static final int LIVE_ID = 999990;

    private TravelRefresh() {}

    /**
     * All plan and live state lives in this one private preferences file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Prázdný nebo chybějící seznam se ukládá jako "[]".
    static void setPlan(Context context, JSONArray items) {
        prefs(context).edit().putString(PLAN, items == null ? "[]" : items.toString()).apply();
        // Saving always re-arms the check alarm, so saving an empty list also cancels any pending
        // check through scheduleCheck.
        scheduleCheck(context);
    }

    /**
     * Unparseable stored text yields an empty plan instead of an error, and every caller treats
     * that as nothing to watch.
     */
    private static JSONArray plan(Context context) {
        try {
            return new JSONArray(prefs(context).getString(PLAN, "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * Both alarms use the same Receiver and request code 0, so they differ only by action.
     * FLAG_UPDATE_CURRENT therefore replaces the previous alarm of the same action, and
     * FLAG_NO_CREATE returns null when none exists, which the cancel paths check.
     */
    private static PendingIntent intent(Context context, String action, int flags) {
        Intent intent = new Intent(context, Receiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    // Naplánuje další kontrolu: uvnitř okna za patnáct minut, jinak na začátek okna nejbližší cesty.
    static void scheduleCheck(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        long nearest = Long.MAX_VALUE;
        JSONArray items = plan(context);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            // Entries that aren't objects or lack a start count as 0 and are skipped as past.
            long start = item == null ? 0 : item.optLong("start", 0);
            if (start > now) nearest = Math.min(nearest, start);
        }
        // With no future trips, any outstanding check is cancelled and the alarm chain stops.
        if (nearest == Long.MAX_VALUE) {
            PendingIntent old = intent(context, CHECK, PendingIntent.FLAG_NO_CREATE);
            if (old != null) alarms.cancel(old);
            return;
        }
        // Example: at 10:00 with the nearest start at 14:00, 4 h remain, which is above the 3 h
        // window, so the alarm is set for 11:00. A start at 12:00 is inside the window, so the
        // alarm fires at 10:15.
        long at = nearest - now <= WATCH_MS ? now + EVERY_MS : nearest - WATCH_MS;
        // setAndAllowWhileIdle is inexact, so the check may run later than at.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent(context, CHECK, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Background reading needs fine or coarse access, plus the separate background permission from
     * API 29. Older versions have no such permission, so foreground access is enough there.
     */
    private static boolean background(Context context) {
        boolean foreground =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
        if (!foreground) return false;
        if (Build.VERSION.SDK_INT < 29) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts the coordinates, the trimmed place text and a mode that is walk only for exactly
     * "walk" and car for anything else, then reads the integer seconds field of the reply. A
     * timeout, a parse error or a missing field also gives 0, which apply treats as no result.
     */
    private static int seconds(Location location, String place, String travelMode) {
        try {
            JSONObject from = new JSONObject()
                .put("lat", location.getLatitude())
                .put("lon", location.getLongitude());
            JSONObject body = new JSONObject()
                .put("from", from)
                .put("to", place.trim())
                .put("mode", "walk".equals(travelMode) ? "walk" : "car");
            HttpURLConnection http = (HttpURLConnection) new URL(API).openConnection();
            http.setRequestMethod("POST");
            http.setConnectTimeout(4_000);
            http.setReadTimeout(5_000);
            http.setDoOutput(true);
            http.setRequestProperty("content-type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 gives 0; the connection is released first.
            if (http.getResponseCode() != 200) { http.disconnect(); return 0; }
            try (InputStream in = http.getInputStream();
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                JSONObject data = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
                return data.optInt("seconds", 0);
            }
        } catch (Exception failed) {
            return 0;
        }
    }

    /**
     * The hour is unpadded and the minutes have two digits, e.g. 9:05 or 14:30, in the device's
     * default time zone.
     */
    private static String clock(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format(
            Locale.ROOT,
            "%02d",
            calendar.get(Calendar.MINUTE)
        );
    }

    /**
     * Examples: 45 gives "45 min", 120 gives "2 h" and 135 gives "2 h 15 min". Czech puts the mode
     * first ("Cesta autem 45 min"), while German and the English fallback put it after the time.
     * Any language other than cs or de gets English.
     */
    private static String way(int minutes, String travelMode, String language) {
        String time = minutes < 60
            ? minutes + " min"
            : (minutes % 60 == 0
                ? (minutes / 60) + " h"
                : (minutes / 60) + " h " + (minutes % 60) + " min");
        boolean walk = "walk".equals(travelMode);
        if ("cs".equals(language)) return "Cesta " + (walk ? "pěšky" : "autem") + " " + time;
        if ("de".equals(language)) return time + " " + (walk ? "zu Fuß" : "mit dem Auto");
        return time + " " + (walk ? "on foot" : "by car");
    }

    /**
     * Reminder body handed to NotifierPlugin.move, e.g. "25 min by car · starts 14:00" in English.
     */
    private static String body(int minutes, String travelMode, long start, String language) {
        return way(minutes, travelMode, language) + " · " + ("cs".equals(language) ? "začátek" : "de".equals(language) ? "Beginn" : "starts") +
            " " + clock(start);
    }

    /**
     * Content text of the live notification, e.g. "Leave at 13:35 · 25 min by car".
     */
    private static String leaveText(long leaveAt, int minutes, String travelMode, String language) {
        return ("cs".equals(language) ? "Vyrazit v" : "de".equals(language) ? "Los um" : "Leave at") +
            " " + clock(leaveAt) + " · " + way(minutes, travelMode, language);
    }

    /**
     * done is the completion callback, and each branch shown here ends by running it. The CHECK
     * receiver relies on that to reschedule and to release its broadcast.
     */
    private static void refresh(Context context, Runnable done) {
        long now = System.currentTimeMillis();
        JSONArray items = plan(context);
        // Trips are taken in stored order and nothing here sorts them, so the first two qualifying
        // entries win.
        JSONArray watched = new JSONArray();
        // Nejvýše dvě cesty, které začínají uvnitř sledovacího okna.
        for (int index = 0; index < items.length() && watched.length() < 2; index++) {
            JSONObject item = items.optJSONObject(index);
            long start = item == null ? 0 : item.optLong("start", 0);
            if (start > now && start - now <= WATCH_MS) watched.put(item);
        }
        // Without background location access no lookup happens and the round just ends.
        if (watched.length() == 0 || !background(context)) {
            done.run();
            return;
        }
        try {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
            client.getLastLocation().addOnSuccessListener(location -> {
                // The last known location can be null, e.g. with no recent fix; then no trip is
                // updated this round.
                if (location == null) {
                    done.run();
                    return;
                }
                // The network calls in apply run on their own thread, because the success listener
                // runs on the main thread, where Android forbids network access.
                new Thread(() -> {
                    try {
                        for (int index = 0; index < watched.length(); index++) {
                            apply(context, watched.getJSONObject(index), location);
                        }
                    } catch (Exception ignored) {
                    }
                    done.run();
                }).start();
            }).addOnFailureListener(failed -> done.run());
        } catch (Exception failed) {
            done.run();
        }
    }

    private static void apply(Context context, JSONObject input, Location location) {
        int result = seconds(location, input.optString("place", ""), input.optString("mode", "car"));
        if (result <= 0) return;
        // Rounds up to whole minutes with a floor of 1: 605 s gives 11 min, and 30 s gives 1 min.
        int minutes = Math.max(1, (int) Math.ceil(result / 60.0));
        long start = input.optLong("start", 0);
        // Negative buffers count as 0. Example: a start of 14:00, a buffer of 5 and 11 min of
        // travel give a leave time of 13:44.
        long leaveAt = start - (Math.max(0, input.optInt("buffer", 0)) + minutes) * 60_000L;
        String language = input.optString("lang", "cs");
        String mode = input.optString("mode", "car");
        // An absent id becomes 0 through optInt.
        NotifierPlugin.move(context, input.optInt("id"), leaveAt, body(minutes, mode, start, language));
        // Průběžná notifikace téže události dostane nový čas odchodu i dobu cesty.
        try {
            JSONObject live = live(context);
            // The stored live notification is matched by start time and place text, not by id.
            if (live != null &&
                live.optLong("start", 0) == start &&
                input.optString("place", "").equals(live.optString("place", ""))) {
                live.put("leave", leaveAt).put("minutes", minutes);
                prefs(context).edit().putString(LIVE, live.toString()).apply();
                // The notification is redrawn only while it is showing, so a dismissed one stays
                // dismissed. One still waiting for its SHOW alarm picks up the new values when the
                // alarm fires.
                if (shown(context)) showLive(context);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Empty or unparseable stored text means there is no live notification.
     */
    private static JSONObject live(Context context) {
        try {
            String raw = prefs(context).getString(LIVE, "");
            return raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception failed) {
            return null;
        }
    }

    private static boolean shown(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only this app's posted notifications are listed here.
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            if (item.getId() == LIVE_ID) return true;
        }
        return false;
    }

    // Uloží průběžnou notifikaci; null ji zruší. Zobrazí ji hned, nebo naplánuje na čas "show".
    // Stejný klíč už zobrazenou notifikaci jen obnoví, skrytou znovu nevytáhne.
    static void setLive(Context context, JSONObject live) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject old = live(context);
        if (live == null) {
            prefs(context).edit().remove(LIVE).apply();
            PendingIntent previous = intent(context, SHOW, PendingIntent.FLAG_NO_CREATE);
            if (previous != null) alarms.cancel(previous);
            manager.cancel(LIVE_ID);
            return;
        }
        // A missing key defaults to "" on the stored side but to "-" on the new side, so an object
        // without a key is never treated as the same notification.
        boolean same = old != null && old.optString("key", "").equals(live.optString("key", "-"));
        prefs(context).edit().putString(LIVE, live.toString()).apply();
        long now = System.currentTimeMillis();
        long show = live.optLong("show", 0);
        if (show > now) {
            // A different notification is taken down until its own show time.
            if (!same) manager.cancel(LIVE_ID);
            try {
                // Exact alarms can throw SecurityException when the app lacks exact-alarm
                // permission. The inexact fallback still fires, possibly later.
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, show, intent(context, SHOW, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (SecurityException failed) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, show, intent(context, SHOW, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return;
        }
        // Shown at once when it is new or already showing; a same-key notification that the user
        // dismissed stays hidden.
        if (!same || shown(context)) showLive(context);
    }

    private static void showLive(Context context) {
        JSONObject live = live(context);
        long now = System.currentTimeMillis();
        // Nothing is posted once the event has started, which also covers late SHOW alarms.
        if (live == null || live.optLong("start", 0) <= now) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String language = live.optString("lang", "cs");
        // The channel is created once, from API 26 on. Its name uses the language of the first
        // live notification and isn't changed here afterwards.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "cs".equals(language) ? "Čas vyrazit – průběžně" : "de".equals(language) ? "Zeit zum Aufbrechen – laufend" : "Time to leave – ongoing",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        long leaveAt = live.optLong("leave", 0);
        long start = live.optLong("start", 0);
        try {
            // Payload handed to NotifierPlugin.openIntent for both the tap and the navigate
            // action.
            JSONObject data = new JSONObject();
            data.put("id", LIVE_ID);
            data.put("title", live.optString("title", ""));
            data.put("body", "");
            data.put("extra", new JSONObject()
                .put("eventId", live.optString("eventId", ""))
                .put("date", live.optString("date", ""))
                .put("place", live.optString("place", "")));
            // Low priority, silent and alerting only once, so repeated refreshes stay quiet;
            // tapping doesn't dismiss it. It times out at the event start, or after one minute at
            // the least.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_zaldetia)
                .setColor(Color.parseColor("#1E3A66"))
                .setContentTitle(live.optString("title", "Pamatovák"))
                .setContentText(leaveText(leaveAt, live.optInt("minutes", 0), live.optString("mode", "car"), language))
                .setSubText(("cs".equals(language) ? "začátek" : "de".equals(language) ? "Beginn" : "starts") + " " + clock(start))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setAutoCancel(false)
                .setTimeoutAfter(Math.max(60_000L, start - now))
                .setContentIntent(NotifierPlugin.openIntent(context, data, "tap"))
                .addAction(0, NotifierPlugin.label(context, "navigate", "Navigovat"), NotifierPlugin.openIntent(context, data, "pam-navigate"));
            // Před odjezdem odpočítává do odjezdu, potom do začátku události.
            notification.setWhen(leaveAt > now ? leaveAt : start).setShowWhen(true).setUsesChronometer(true);
            notification.setChronometerCountDown(true);
            // Posting again with the same ID replaces the earlier notification in place.
            manager.notify(LIVE_ID, notification.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the SHOW and CHECK alarms and the boot and package-replaced broadcasts; any other
     * action is ignored.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incoming) {
            String action = incoming.getAction();
            if (SHOW.equals(action)) {
                showLive(context);
                return;
            }
            // Budíky restart nepřežijí, proto se po spuštění nebo aktualizaci plánují znovu.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                scheduleCheck(context);
                JSONObject live = live(context);
                if (live != null) {
                    // Removing the stored value first makes setLive see no old key, so the
                    // notification counts as new and is shown or rescheduled instead of being
                    // skipped.
                    prefs(context).edit().remove(LIVE).apply();
                    setLive(context, live);
                }
                return;
            }
            if (!CHECK.equals(action)) return;
            // goAsync keeps the broadcast alive past onReceive while refresh works on other
            // threads; finish follows once the next check is scheduled.
            PendingResult result = goAsync();
            refresh(context, () -> {
                // The next check is armed only after the round ends, and it reads the plan afresh,
                // so plan changes made meanwhile are included.
                scheduleCheck(context);
                try {
                    result.finish();
                } catch (Exception ignored) {
                }
            });
        }
    }
}
