/*
 * Bridges a web layer to Android alarms. sync receives a list of urgent reminders, keeps only
 * those with a future time, stores them as JSON together with a snooze length in
 * SharedPreferences, and schedules each one through AlarmManager. When an alarm fires, the nested
 * Receiver calls show, which posts a looping alarm-sound notification with Stop and Snooze
 * actions. The same stored list is rescheduled after a reboot or an app update, and the stored
 * snooze length is read when the user snoozes.
 */
package cz.zaldetia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Naléhavé připomínky jako budíky: plánování přes AlarmManager
 * a celoobrazovková notifikace s akcemi Vypnout / Odložit.
 */
@CapacitorPlugin(name = "UrgentAlarms")
public class UrgentAlarmsPlugin extends Plugin {

  static final String PREFS = "zaldetia.urgent";
  static final String KEY = "alarms";
  static final String CHANNEL = "pam-alarms";
  static final String ACTION_RING = "cz.zaldetia.app.URGENT_RING";
  static final String ACTION_STOP = "cz.zaldetia.app.URGENT_STOP";
  static final String ACTION_SNOOZE = "cz.zaldetia.app.URGENT_SNOOZE";
  static final String SNOOZE_KEY = "snoozeMinutes";
  static final int SNOOZE_DEFAULT = 10;

  /**
   * Reports denied on API 33+ when the notification permission is missing, or on API 31+ when
   * exact alarms are not allowed. A missing AlarmManager does not count as denied.
   */
  private String statusName() {
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return "denied";
    }
    AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= 31 && alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
      return "denied";
    }
    return "granted";
  }

  @PluginMethod
  public void status(PluginCall call) {
    // snooze is always true, so the caller can tell that the Snooze action is available.
    call.resolve(new JSObject().put("status", statusName()).put("snooze", true));
  }

  @PluginMethod
  public void request(PluginCall call) {
    // Nic nežádá, jen vrátí aktuální stav.
    call.resolve(new JSObject().put("status", statusName()));
  }

  @PluginMethod
  public void sync(PluginCall call) {
    JSArray arr = call.getArray(KEY);
    String lang = call.getString("lang", "cs");
    Context ctx = this.getContext();
    // This must run before the stored list is overwritten, because cancelAll rebuilds each
    // PendingIntent from the old list's indexes. With an old list of 5 and a new list of 3,
    // cancelling after the save would leave alarms 3 and 4 set.
    cancelAll(ctx);
    JSONArray out = new JSONArray();
    try {
      for (int i = 0; arr != null && i < arr.length(); i++) {
        JSONObject it = arr.getJSONObject(i);
        // parse returns 0 for a missing or unparsable time, so the check below drops such entries
        // along with past ones.
        long at = parse(it.optString("at", ""));
        if (at > System.currentTimeMillis()) {
          JSONObject o = new JSONObject();
          o.put("reminderId", it.optString("reminderId", ""));
          o.put("title", it.optString("title", ""));
          o.put("at", at);
          o.put("lang", lang);
          out.put(o);
        }
      }
    } catch (Exception ignored) {
    }
    // Clamps the value to 1..240 minutes. For example, 0 becomes 1 and 500 becomes 240.
    int snooze = Math.max(1, Math.min(240, call.getInt(SNOOZE_KEY, SNOOZE_DEFAULT)));
    // apply writes to disk asynchronously, but the in-memory value changes at once, so scheduleAll
    // reads the new list.
    prefs(ctx).edit().putString(KEY, out.toString()).putInt(SNOOZE_KEY, snooze).apply();
    scheduleAll(ctx);
    call.resolve();
  }

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * On API 26+ this accepts any ISO-8601 instant. Older versions need exactly milliseconds and a
   * literal Z, so a value without milliseconds yields 0 there.
   */
  private static long parse(String iso) {
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        return Instant.parse(iso).toEpochMilli();
      }
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      return f.parse(iso).getTime();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * With FLAG_UPDATE_CURRENT, a PendingIntent rebuilt for the same request code and action gets
   * the new extras, so rescheduling index i replaces its title and id.
   */
  private static int flags() {
    return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
  }

  /**
   * An alarm's identity is its list index, through request code 7000 + index, not its reminderId.
   * scheduleAll uses indexes 0..39, giving request codes 7000..7039.
   */
  private static PendingIntent ring(Context ctx, int index, JSONObject it) {
    Intent i = new Intent(ctx, Receiver.class)
        .setAction(ACTION_RING)
        .putExtra("reminderId", it.optString("reminderId", ""))
        .putExtra("title", it.optString("title", ""))
        .putExtra("lang", it.optString("lang", "cs"))
        .putExtra("index", index);
    return PendingIntent.getBroadcast(ctx, 7000 + index, i, flags());
  }

  static void scheduleAll(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    try {
      JSONArray arr = new JSONArray(prefs(ctx).getString(KEY, "[]"));
      // At most 40 entries are scheduled. Stored entries that have passed since sync, for example
      // by the time of a reboot, are skipped.
      for (int i = 0; i < arr.length() && i < 40; i++) {
        JSONObject it = arr.getJSONObject(i);
        long at = it.optLong("at", 0);
        if (at <= System.currentTimeMillis()) continue;
        // This is the activity the system opens from its next-alarm-clock display. It is used only
        // by setAlarmClock.
        PendingIntent show = PendingIntent.getActivity(ctx, 6900,
            new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags());
        // Without exact-alarm permission, the alarm falls back to setAndAllowWhileIdle, whose
        // timing the system may defer. Otherwise setAlarmClock is used, which fires at the exact
        // time.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, ring(ctx, i, it));
        } else {
          am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), ring(ctx, i, it));
        }
      }
    } catch (Exception ignored) {
    }
  }

  private static void cancelAll(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    try {
      JSONArray arr = new JSONArray(prefs(ctx).getString(KEY, "[]"));
      // Unlike scheduleAll, this has no limit of 40, so every stored index is cancelled.
      for (int i = 0; i < arr.length(); i++) am.cancel(ring(ctx, i, arr.getJSONObject(i)));
    } catch (Exception ignored) {
    }
  }

  private static String localized(String lang, String cs, String en, String de) {
    // Any language other than cs or de, including null, gets English.
    return "cs".equals(lang) ? cs : "de".equals(lang) ? de : en;
  }

  private static void channel(Context ctx, String lang) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    // The channel is built only once. Because of this early return, its name language and its
    // sound stay as they were when the channel was first created.
    if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL,
        localized(lang, "Naléhavé připomínky", "Urgent reminders", "Dringende Erinnerungen"),
        NotificationManager.IMPORTANCE_HIGH);
    // zvuk budíku s usage ALARM, kanál obchází režim Nerušit
    ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    ch.enableVibration(true);
    ch.setBypassDnd(true);
    ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  /** Volané z Receiveru: fullscreen-kompatibilní notifikace. */
  static void show(Context ctx, String reminderId, String title, String lang) {
    channel(ctx, lang);
    // hashCode % 900 lies in -899..899, and abs maps it to 0..899, so the id falls in 6000..6899.
    // The Stop and Snooze request codes, notifId*2 and notifId*2+1, then fall in 12000..13799.
    int notifId = Math.abs(reminderId.hashCode() % 900) + 6000;
    Intent stop = new Intent(ctx, Receiver.class).setAction(ACTION_STOP).putExtra("id", notifId);
    Intent snooze = new Intent(ctx, Receiver.class)
        .setAction(ACTION_SNOOZE)
        .putExtra("id", notifId)
        .putExtra("reminderId", reminderId)
        .putExtra("title", title)
        .putExtra("lang", lang);
    // The deep link carries the reminder id. The same intent serves both as the tap action and as
    // the full-screen intent.
    Intent open = new Intent(Intent.ACTION_VIEW,
        Uri.parse("zaldetia://open?reminder=" + Uri.encode(reminderId)),
        ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent fs = PendingIntent.getActivity(ctx, notifId, open, flags());

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_zaldetia)
        .setColor(0xFF1E3A66)
        .setContentTitle(title)
        .setContentText(localized(lang, "Naléhavá připomínka",
            "Urgent reminder", "Dringende Erinnerung"))
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            AudioManager.STREAM_ALARM)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setAutoCancel(true)
        .setContentIntent(fs)
        .addAction(0, localized(lang, "Vypnout", "Stop", "Aus"),
            PendingIntent.getBroadcast(ctx, notifId * 2, stop, flags()))
        .addAction(0, localized(lang, "Odložit", "Snooze", "Später"),
            PendingIntent.getBroadcast(ctx, notifId * 2 + 1, snooze, flags()));

    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // From API 34 the full-screen intent can be disallowed, so it is attached only when
    // canUseFullScreenIntent allows it. Below API 34 it is always attached.
    boolean canFs = Build.VERSION.SDK_INT < 34
        || (nm != null && nm.canUseFullScreenIntent());
    if (canFs) b.setFullScreenIntent(fs, true);

    Notification n = b.build();
    // FLAG_INSISTENT repeats the alarm sound until the notification is cancelled, for example by
    // Stop or Snooze.
    n.flags |= Notification.FLAG_INSISTENT;
    if (nm != null) nm.notify(notifId, n);
  }

  /**
   * Handles the alarm firing, the two notification actions, and the system events that require the
   * stored alarms to be set again.
   */
  public static class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      String action = intent == null ? null : intent.getAction();
      // A null intent or a null action is ignored.
      if (action == null) return;
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      switch (action) {
        case ACTION_RING:
          // Missing id and title become empty strings. A null lang is passed through, and
          // localized turns it into English.
          show(ctx,
              intent.getStringExtra("reminderId") == null ? "" : intent.getStringExtra("reminderId"),
              intent.getStringExtra("title") == null ? "" : intent.getStringExtra("title"),
              intent.getStringExtra("lang"));
          break;
        case ACTION_STOP:
          if (nm != null) nm.cancel(intent.getIntExtra("id", 0));
          break;
        case ACTION_SNOOZE:
          // Snooze cancels the notification and sets one new ring alarm with the same extras.
          // Because every snooze uses request code 7999, a later snooze replaces any earlier
          // pending one.
          if (nm != null) nm.cancel(intent.getIntExtra("id", 0));
          AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
          if (am == null) break;
          PendingIntent again = PendingIntent.getBroadcast(ctx, 7999,
              new Intent(ctx, Receiver.class).setAction(ACTION_RING)
                  .putExtra("reminderId", intent.getStringExtra("reminderId"))
                  .putExtra("title", intent.getStringExtra("title"))
                  .putExtra("lang", intent.getStringExtra("lang")),
              flags());
          int snooze = prefs(ctx).getInt(SNOOZE_KEY, SNOOZE_DEFAULT);
          // The L suffix keeps the product in long arithmetic. For example, 10 minutes gives
          // 600000 ms.
          long when = System.currentTimeMillis() + snooze * 60_000L;
          // The choice mirrors scheduleAll, except that setExactAndAllowWhileIdle is used here
          // instead of setAlarmClock.
          if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, again);
          } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, again);
          }
          break;
        // Alarms set through AlarmManager do not survive a reboot, so the stored list is
        // rescheduled. A pending snooze is not in that list and is not restored.
        case Intent.ACTION_BOOT_COMPLETED:
        case Intent.ACTION_LOCKED_BOOT_COMPLETED:
        case Intent.ACTION_MY_PACKAGE_REPLACED:
          scheduleAll(ctx);
          break;
      }
    }
  }
}
