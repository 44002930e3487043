/*
 * Reads a JSON snapshot that the app stores in SharedPreferences and turns it into rows and labels
 * for home-screen widgets. It also queues widget actions, such as reminders marked done or moved,
 * for the app to collect later. saveSnapshot writes the snapshot, and the reading methods parse it
 * again on every call; reminders also hides entries already in the done queue. addDone and
 * addMoved append to JSON arrays in the same preferences file, and takeDone and takeMoved return
 * those arrays and clear them. Texts come in Czech, German or English: the snapshot's language
 * wins, then the device language, then English.
 */
package cz.zaldetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Spoléhá na snímek, který aplikace píše do SharedPreferences.
 */
final class WidgetData {
  /**
   * ARGB colours for reminder rows that are overdue, due today, or due later within the lead
   * window.
   */
  static final int OVERDUE = 0xffdc2626;
  static final int TODAY = 0xffea580c;
  static final int SOON = 0xffd97706;
  private static final String PREFS = "zaldetia.widgets";
  private static final String SNAPSHOT = "snapshot";
  private static final String DONE = "done";
  private static final String MOVED = "moved";

  private WidgetData() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void saveSnapshot(Context c, String json) {
    // Null is stored as an empty string, which snapshot() reads as "no snapshot".
    prefs(c).edit().putString(SNAPSHOT, json == null ? "" : json).apply();
  }

  /**
   * Returns null when nothing is stored or the text is not a JSON object, so callers treat a
   * corrupt snapshot like a missing one.
   */
  private static JSONObject snapshot(Context c) {
    try {
      String s = prefs(c).getString(SNAPSHOT, "");
      return s == null || s.isEmpty() ? null : new JSONObject(s);
    } catch (Exception e) {
      return null;
    }
  }

  static String lang(Context c) {
    JSONObject j = snapshot(c);
    String l = j == null ? "" : j.optString("lang", "");
    if (l.isEmpty()) l = Locale.getDefault().getLanguage();
    // Slovak falls back to Czech, and any other language except German falls back to English, e.g.
    // "sk" gives "cs" and "fr" gives "en".
    return "cs".equals(l) || "sk".equals(l) ? "cs" : "de".equals(l) ? "de" : "en";
  }

  static String t(String lang, String cs, String en, String de) {
    return "cs".equals(lang) ? cs : "de".equals(lang) ? de : en;
  }

  /**
   * A parse error stops reading and keeps the entries read so far, which is an empty list if the
   * stored array itself is invalid.
   */
  private static List<String> doneList(Context c) {
    List<String> out = new ArrayList<>();
    try {
      JSONArray a = new JSONArray(prefs(c).getString(DONE, "[]"));
      for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
    } catch (Exception ignored) {
    }
    return out;
  }

  /**
   * Entries look like id|due|markedDate. A second mark for the same id and due is ignored, so the
   * first timestamp is kept.
   */
  static void addDone(Context c, String id, String due) {
    List<String> list = doneList(c);
    String prefix = id + "|" + due + "|";
    for (String s : list) {
      if (s.startsWith(prefix)) return;
    }
    list.add(prefix + iso(new Date()));
    prefs(c).edit().putString(DONE, new JSONArray(list).toString()).apply();
  }

  static List<String> takeDone(Context c) {
    List<String> list = doneList(c);
    // Writes only when there is something to clear.
    if (!list.isEmpty()) prefs(c).edit().remove(DONE).apply();
    return list;
  }

  /** Fronta přesunutých připomínek; položka je {@code id|from|to}. */
  static void addMoved(Context c, String id, String from, String to) {
    List<String> list = new ArrayList<>();
    try {
      JSONArray a = new JSONArray(prefs(c).getString(MOVED, "[]"));
      for (int i = 0; i < a.length(); i++) {
        // The trailing "|" keeps id "a" from matching an entry for "ab".
        if (a.getString(i).startsWith(id + "|")) continue; // drž jen poslední přesun
        list.add(a.getString(i));
      }
    } catch (Exception ignored) {
    }
    list.add(id + "|" + from + "|" + to);
    prefs(c).edit().putString(MOVED, new JSONArray(list).toString()).apply();
  }

  /** Vrátí přesuny a frontu vyprázdní. */
  static List<String> takeMoved(Context c) {
    List<String> list = new ArrayList<>();
    try {
      JSONArray a = new JSONArray(prefs(c).getString(MOVED, "[]"));
      for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
    } catch (Exception ignored) {
    }
    // Removes only when there is something to clear, like takeDone.
    if (!list.isEmpty()) prefs(c).edit().remove(MOVED).apply();
    return list;
  }

  static String iso(Date d) {
    // Creates a new formatter on each call because SimpleDateFormat instances are not thread-safe.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d);
  }

  private static Date date(String iso) {
    try {
      return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Both dates are parsed as local midnight, and rounding absorbs 23- or 25-hour days at DST
   * changes. For example, tomorrow gives 86400000 / 864e5 = 1. An unparsable date returns 0, so it
   * is treated as today.
   */
  private static int until(String iso) {
    Date d = date(iso), now = date(iso(new Date()));
    return d == null || now == null ? 0 : (int) Math.round((d.getTime() - now.getTime()) / 864e5);
  }

  private static String dayLabel(String lang, String iso, int until) {
    if (until == 0) return t(lang, "Dnes", "Today", "Heute");
    if (until == 1) return t(lang, "Zítra", "Tomorrow", "Morgen");
    Date d = date(iso);
    if (d == null) return iso;
    // Uses the same locale and pattern choice as todayLabel.
    Locale loc = "cs".equals(lang) ? new Locale("cs", "CZ") : "de".equals(lang) ? Locale.GERMANY : Locale.UK;
    String pattern = "cs".equals(lang) || "de".equals(lang) ? "EEE d. M." : "EEE d MMM";
    return new SimpleDateFormat(pattern, loc).format(d);
  }

  private static int color(String hex, int fallback) {
    try {
      // Throws on an empty or malformed string, which then yields the fallback.
      return Color.parseColor(hex);
    } catch (Exception e) {
      return fallback;
    }
  }

  /**
   * One widget list entry. Day-header rows (kind 2) fill only title.
   */
  static final class Row {
    int kind; // 0 připomínka, 1 událost, 2 nadpis dne
    String id = "", due = "", title = "", sub = "";
    int color = 0xff8e8e93;
    String link = "";
  }

  /**
   * Builds reminder rows, leaving out those without id or due and those already marked done. Rows
   * are ordered by days until due, with snapshot order kept on ties. Returns an empty list without
   * a snapshot.
   */
  static List<Row> reminders(Context c) {
    List<Row> out = new ArrayList<>();
    JSONObject snap = snapshot(c);
    if (snap == null) return out;
    String lang = lang(c);
    Set<String> done = new HashSet<>();
    for (String s : doneList(c)) {
      String[] part = s.split("\\|", -1);
      // Reduced to id|due so a done entry matches whatever date it was marked on.
      done.add(part[0] + "|" + (part.length > 1 ? part[1] : ""));
    }
    JSONArray arr = snap.optJSONArray("reminders");
    List<int[]> indexed = new ArrayList<>();
    for (int i = 0; arr != null && i < arr.length(); i++) {
      JSONObject r = arr.optJSONObject(i);
      if (r == null) continue;
      String due = r.optString("due", ""), id = r.optString("id", "");
      if (due.isEmpty() || id.isEmpty() || done.contains(id + "|" + due)) continue;
      int days = until(due);
      // Připomínky dál než lead dní (nejméně 14) do widgetů nepouštíme.
      if (days > Math.max(14, r.optInt("lead", 14))) continue;
      Row row = new Row();
      row.id = id;
      row.due = due;
      row.title = r.optString("title", "");
      row.color = days < 0 ? OVERDUE : days == 0 ? TODAY : SOON;
      // For example, days = -3 gives "3 d overdue" in English.
      row.sub = days < 0
          ? t(lang, "Po termínu " + (-days) + " d", (-days) + " d overdue", (-days) + " T. überfällig")
          : dayLabel(lang, due, days) + (r.optString("time", "").isEmpty() ? "" : " · " + r.optString("time"));
      row.link = "zaldetia://open?reminder=" + Uri.encode(id);
      out.add(row);
      // Pairs days with the row index so the sort can reorder rows and break ties by original
      // position.
      indexed.add(new int[]{days, out.size() - 1});
    }
    List<Row> raw = new ArrayList<>(out);
    Collections.sort(indexed, (a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
    out.clear();
    for (int[] it : indexed) out.add(raw.get(it[1]));
    return out;
  }

  static boolean hasSnapshot(Context c) {
    return snapshot(c) != null;
  }

  /**
   * Today's events. Those without a start time come first, then the rest by start string, which
   * orders correctly only for zero-padded times like "09:30".
   */
  static List<JSONObject> today(Context c) {
    List<JSONObject> out = new ArrayList<>();
    JSONObject snap = snapshot(c);
    JSONArray arr = snap == null ? null : snap.optJSONArray("events");
    String today = iso(new Date());
    for (int i = 0; arr != null && i < arr.length(); i++) {
      JSONObject e = arr.optJSONObject(i);
      if (e != null && today.equals(e.optString("date", ""))) out.add(e);
    }
    Collections.sort(out, (a, b) -> {
      String as = a.optString("start", ""), bs = b.optString("start", "");
      if (as.isEmpty() != bs.isEmpty()) return as.isEmpty() ? -1 : 1;
      return as.compareTo(bs);
    });
    return out;
  }

  /**
   * Dates that have at least one event. An event without a date adds "".
   */
  static Set<String> eventDays(Context c) {
    Set<String> out = new HashSet<>();
    JSONObject snap = snapshot(c);
    JSONArray arr = snap == null ? null : snap.optJSONArray("events");
    for (int i = 0; arr != null && i < arr.length(); i++) {
      JSONObject e = arr.optJSONObject(i);
      if (e != null) out.add(e.optString("date", ""));
    }
    return out;
  }

  static String timeText(String lang, JSONObject e) {
    String start = e.optString("start", ""), end = e.optString("end", "");
    // Multi-day events always read as all day here.
    if (start.isEmpty() || e.optBoolean("multi", false)) return t(lang, "Celý den", "All day", "Ganztägig");
    return end.isEmpty() ? start : start + "–" + end;
  }

  /**
   * Agenda rows from today on, with a header row before each new date. ISO date strings compare
   * correctly as text.
   */
  static List<Row> agenda(Context c) {
    List<Row> out = new ArrayList<>();
    JSONObject snap = snapshot(c);
    if (snap == null) return out;
    String lang = lang(c), today = iso(new Date());
    JSONArray arr = snap.optJSONArray("events");
    List<JSONObject> items = new ArrayList<>();
    Set<String> seenMulti = new HashSet<>();
    for (int i = 0; arr != null && i < arr.length(); i++) {
      JSONObject e = arr.optJSONObject(i);
      if (e == null || e.optString("date", "").compareTo(today) < 0) continue;
      // A multi-day event is kept only on its first occurrence per id, in snapshot order.
      if (e.optBoolean("multi", false) && !seenMulti.add(e.optString("id", ""))) continue;
      items.add(e);
    }
    Collections.sort(items, (a, b) -> {
      int d = a.optString("date", "").compareTo(b.optString("date", ""));
      return d != 0 ? d : a.optString("start", "").compareTo(b.optString("start", ""));
    });
    String lastDay = "";
    for (JSONObject e : items) {
      // Checked before each event, which may add a header plus a row, so the list can reach 62
      // rows.
      if (out.size() > 60) break;
      String day = e.optString("date", "");
      if (!day.equals(lastDay)) {
        Row h = new Row();
        h.kind = 2;
        h.title = dayLabel(lang, day, until(day));
        out.add(h);
        lastDay = day;
      }
      Row row = new Row();
      row.kind = 1;
      row.id = e.optString("id", "");
      row.title = e.optString("title", "");
      row.color = color(e.optString("color", ""), 0xff8e8e93);
      String time = e.optString("start", ""), end = e.optString("end", "");
      // A multi-day event with an end date shows "until" plus that date's label instead of times.
      if (e.optBoolean("multi", false) && !e.optString("to", "").isEmpty())
        row.sub = t(lang, "do ", "until ", "bis ") + dayLabel(lang, e.optString("to"), until(e.optString("to")));
      else row.sub = time.isEmpty() ? t(lang, "Celý den", "All day", "Ganztägig") : end.isEmpty() ? time : time + "–" + end;
      // Carries the listed day so the app opens the event at the date shown.
      row.link = "zaldetia://open?event=" + Uri.encode(row.id) + "&date=" + day;
      out.add(row);
    }
    return out;
  }

  /**
   * Header text for the current date, in the widget language.
   */
  static String todayLabel(Context c) {
    String lang = lang(c);
    Locale loc = "cs".equals(lang) ? new Locale("cs", "CZ") : "de".equals(lang) ? Locale.GERMANY : Locale.UK;
    String pattern = "cs".equals(lang) || "de".equals(lang) ? "EEE d. M." : "EEE d MMM";
    return new SimpleDateFormat(pattern, loc).format(Calendar.getInstance().getTime());
  }
}
