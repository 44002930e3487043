/*
 * Renders two home-screen widget kinds, a month grid with today's first three events and an
 * hour-scaled timeline of today's events, each as RemoteViews whose main content is a Bitmap
 * painted on a Canvas. The Month and Timeline providers call drawMonth and drawTimeline on every
 * update and every options change, and refresh redraws every placed instance of both kinds. Event
 * lists, language and translated text come from WidgetData calls, and size reads the widget
 * options so bitmaps match the current size. Taps open MainActivity with an app link, each
 * PendingIntent under its own request code.
 */
package cz.zaldetia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// Home-screen widgets: a month grid and today's timeline, both drawn into
// Bitmaps and re-rendered whenever the widget is resized or refreshed.
public final class DayWidgets {

    private DayWidgets() {}

    static void refresh(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Looks up every placed instance of each provider, so refresh redraws widgets without
        // waiting for a system update.
        int[] month = m.getAppWidgetIds(new ComponentName(c, Month.class));
        if (month.length > 0) for (int id : month) drawMonth(c, m, id);
        int[] tl = m.getAppWidgetIds(new ComponentName(c, Timeline.class));
        if (tl.length > 0) for (int id : tl) drawTimeline(c, m, id);
    }

    // ── small helpers ────────────────────────────────────────
    private static int flags() {
        // FLAG_UPDATE_CURRENT lets a redraw update a matching existing PendingIntent, and
        // FLAG_IMMUTABLE stops the receiver from altering it.
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    // Opens MainActivity with the given app link.
    private static PendingIntent open(Context c, String url, int code) {
        // The data URI plus the component make the ACTION_VIEW intent explicit to MainActivity;
        // NEW_TASK is added because the launch comes from a widget, not an activity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url), c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, code, i, flags());
    }

    /**
     * Returns {widthPx, heightPx, widthDp, heightDp}, taking width from the minimum-width option
     * and height from the maximum-height option, each falling back to its default when missing or
     * zero. With minWidth 250 dp, no maxHeight and density 2, defaults 320×160 give {500, 320,
     * 250, 160}.
     */
    private static int[] size(Context c, AppWidgetManager m, int id, int defW, int defH) {
        Bundle o = m.getAppWidgetOptions(id);
        float d = c.getResources().getDisplayMetrics().density;
        int minW = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int maxH = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        int w = minW > 0 ? minW : defW, h = maxH > 0 ? maxH : defH;
        return new int[]{ Math.round(w * d), Math.round(h * d), w, h };
    }

    private static int color(Context c, int res) { return c.getResources().getColor(res, c.getTheme()); }
    /**
     * Any value Color.parseColor rejects falls back to the given colour instead of throwing.
     */
    private static int parse(String hex, int fallback) { try { return Color.parseColor(hex); } catch (Exception e) { return fallback; } }

    /**
     * Only cs and de are recognised; any other value, null included, maps to the UK locale.
     */
    private static java.util.Locale locale(String lang) {
        if ("cs".equals(lang)) return new java.util.Locale("cs", "CZ");
        if ("de".equals(lang)) return java.util.Locale.GERMANY;
        return java.util.Locale.UK;
    }

    private static String weekday(String lang, Calendar cal) {
        // Uppercased with the same locale so letters convert by that language's rules.
        return new SimpleDateFormat("EEEE", locale(lang)).format(cal.getTime()).toUpperCase(locale(lang));
    }

    // ── Month widget: tiny grid + today's first three events ─
    static void drawMonth(Context c, AppWidgetManager m, int id) {
        String lang = WidgetData.lang(c);
        Calendar now = Calendar.getInstance();
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_month);

        v.setTextViewText(R.id.month_day, String.valueOf(now.get(Calendar.DATE)));
        v.setTextViewText(R.id.month_weekday, weekday(lang, now));

        List<JSONObject> today = WidgetData.today(c);
        // Each row holds the container, colour dot, title and time view ids; index 0 is the
        // container that is shown, hidden and made tappable.
        int[][] rows = {
            {R.id.month_e1, R.id.month_e1_dot, R.id.month_e1_title, R.id.month_e1_time},
            {R.id.month_e2, R.id.month_e2_dot, R.id.month_e2_title, R.id.month_e2_time},
            {R.id.month_e3, R.id.month_e3_dot, R.id.month_e3_title, R.id.month_e3_time},
        };
        for (int i = 0; i < rows.length; i++) {
            if (i < today.size()) {
                JSONObject e = today.get(i);
                v.setViewVisibility(rows[i][0], View.VISIBLE);
                // Tints the dot through setColorFilter; a missing or bad colour falls back to the
                // fixed default.
                v.setInt(rows[i][1], "setColorFilter", parse(e.optString("color"), 0xFF8E8E93));
                v.setTextViewText(rows[i][2], e.optString("title", ""));
                v.setTextViewText(rows[i][3], WidgetData.timeText(lang, e));
                // Request code 8100 + id * 4 + i gives each row its own code per widget; widget 7
                // uses 8128, 8129 and 8130.
                v.setOnClickPendingIntent(rows[i][0], open(c, "zaldetia://open?event=" + Uri.encode(e.optString("id")) + "&date=" + e.optString("date"), 8100 + id * 4 + i));
            } else v.setViewVisibility(rows[i][0], View.GONE);
        }
        // The +N text is always set but only shown above three events; with five events it reads
        // +2.
        v.setViewVisibility(R.id.month_more, today.size() > 3 ? View.VISIBLE : View.GONE);
        v.setTextViewText(R.id.month_more, "+" + (today.size() - 3));
        v.setViewVisibility(R.id.month_empty, today.isEmpty() ? View.VISIBLE : View.GONE);
        // hasSnapshot chooses between a no-events message and a prompt to open the app.
        v.setTextViewText(R.id.month_empty, WidgetData.hasSnapshot(c)
                ? WidgetData.t(lang, "Dnes žádné události", "No events today", "Heute keine Termine")
                : WidgetData.t(lang, "Otevři Pamatovák", "Open Pamatovák", "Öffne Pamatovák"));

        int[] s = size(c, m, id, 320, 160);
        // The grid gets half the width minus 20 px and the height minus 24 px, floored at 200×160;
        // a 640×320 px widget gives a 300×296 bitmap.
        v.setImageViewBitmap(R.id.month_grid, monthGrid(c, lang, now, WidgetData.eventDays(c),
                Math.max(200, s[0] / 2 - 20),
                Math.max(160, s[1] - 24)));
        // Root taps use 8000 + id, apart from the timeline's 8500 + id.
        v.setOnClickPendingIntent(R.id.month_root, open(c, "zaldetia://open?tab=today", 8000 + id));
        m.updateAppWidget(id, v);
    }

    // ── The grid itself: a 7-column month with today highlighted and a dot
    // on days that have events. ───────────────────────────────────────────────
    private static Bitmap monthGrid(Context c, String lang, Calendar now, Set<String> eventDays, int wPx, int hPx) {
        float d = c.getResources().getDisplayMetrics().density;
        Bitmap bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        int ink = color(c, R.color.widget_ink), sub = color(c, R.color.widget_sub), accent = color(c, R.color.widget_accent), page = color(c, R.color.widget_bg);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Header: month and year, with the first letter capitalised.
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(12 * d); p.setColor(ink);
        String header = new SimpleDateFormat("LLLL yyyy", locale(lang)).format(now.getTime());
        // Only the first character is upper-cased, so month names the locale formats in lower case
        // start with a capital.
        cv.drawText(header.substring(0, 1).toUpperCase(locale(lang)) + header.substring(1), 2 * d, 13 * d, p);

        // Weekday row, Monday first.
        String[] wd = "cs".equals(lang) ? new String[]{"P","Ú","S","Č","P","S","N"} : "de".equals(lang) ? new String[]{"M","D","M","D","F","S","S"} : new String[]{"M","T","W","T","F","S","S"};
        float cellW = wPx / 7f;
        p.setTextAlign(Paint.Align.CENTER); p.setTextSize(9 * d);
        for (int i = 0; i < 7; i++) {
            p.setColor(i >= 5 ? 0xCCDC2626 : sub); // muted red on weekend columns
            cv.drawText(wd[i], i * cellW + cellW / 2, 28 * d, p);
        }

        Calendar first = (Calendar) now.clone(); first.set(Calendar.DATE, 1);
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7; adding 5 mod 7 turns Monday (2) into 0 and
        // Sunday (1) into 6.
        int firstCol = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Mon=0…Sun=6
        int days = now.getActualMaximum(Calendar.DATE);
        // Ceiling of (firstCol + days) / 7: a 31-day month starting on Saturday (column 5) needs
        // (5 + 31 + 6) / 7 = 6 rows.
        int rows = (firstCol + days + 6) / 7;
        // Cell height is capped at 17 dp and shrinks so all rows fit below the weekday row.
        float top = 33 * d, cellH = Math.min(17 * d, (hPx - top) / rows);

        // Days with events are looked up by their yyyy-MM-dd key.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        // cal advances one day per loop pass, so its date always matches the cell being drawn.
        Calendar cal = (Calendar) first.clone();
        for (int day = 0; day < days; day++) {
            int idx = firstCol + day;
            int col = idx % 7, row = idx / 7;
            float cx = col * cellW + cellW / 2, cy = top + row * cellH + cellH / 2;
            // Only the day number is compared because the grid always shows the month of now.
            boolean isToday = day + 1 == now.get(Calendar.DATE);
            if (isToday) {
                p.setColor(accent);
                cv.drawCircle(cx, cy, Math.min(cellW, cellH) / 2 - 0.5f * d, p);
            }
            p.setTypeface(Typeface.create(Typeface.DEFAULT, isToday ? Typeface.BOLD : Typeface.NORMAL));
            p.setTextSize(10 * d);
            p.setColor(isToday ? page : (col >= 5 ? 0xD9DC2626 : ink));
            cv.drawText(String.valueOf(day + 1), cx, cy + 3.5f * d, p);
            // Today gets no dot since its cell is filled by the accent circle; other days are
            // keyed as yyyy-MM-dd in eventDays.
            if (!isToday && eventDays.contains(fmt.format(cal.getTime()))) {
                p.setColor(sub); cv.drawCircle(cx, cy + 6.5f * d, 1.5f * d, p);
            }
            cal.add(Calendar.DATE, 1);
        }
        return bmp;
    }

    // ── Timeline widget: the day's events as a scaled-time list ──
    static void drawTimeline(Context c, AppWidgetManager m, int id) {
        String lang = WidgetData.lang(c);
        int[] s = size(c, m, id, 320, 160);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_timeline);
        // tall is true from 250 dp of height up, which switches the body to a 12-hour window.
        v.setImageViewBitmap(R.id.timeline_img, timeline(c, lang, Calendar.getInstance(), WidgetData.today(c), s[0], s[1], s[3] >= 250));
        v.setOnClickPendingIntent(R.id.timeline_root, open(c, "zaldetia://open?tab=today", 8500 + id));
        m.updateAppWidget(id, v);
    }

    /**
     * Parses "H:mm" into minutes after midnight, so "13:45" gives 825; anything unparseable, empty
     * included, gives -1, which callers treat as no time.
     */
    private static int minutes(String s) {
        try { String[] p = s.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
        catch (Exception e) { return -1; }
    }

    private static Bitmap timeline(Context c, String lang, Calendar now, List<JSONObject> events, int wPx, int hPx, boolean tall) {
        float d = c.getResources().getDisplayMetrics().density;
        // Each side is clamped to at least 1 px because createBitmap rejects zero sizes.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, wPx), Math.max(1, hPx), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        int page = color(c, R.color.widget_bg), ink = color(c, R.color.widget_ink), sub = color(c, R.color.widget_sub);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        p.setColor(page); cv.drawRoundRect(new RectF(0, 0, wPx, hPx), 22 * d, 22 * d, p);
        float pad = 12 * d;

        // Left column: big day number, weekday below.
        p.setTextAlign(Paint.Align.CENTER); p.setColor(ink); p.setTextSize(30 * d);
        float col1 = 44 * d, cx = pad + col1 / 2;
        cv.drawText(String.valueOf(now.get(Calendar.DATE)), cx, pad + 28 * d, p);
        p.setColor(WidgetData.TODAY); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); p.setTextSize(11 * d);
        // Dots are removed because some locales abbreviate weekdays with a trailing period.
        cv.drawText(new SimpleDateFormat("EEE", locale(lang)).format(now.getTime()).toUpperCase(locale(lang)).replace(".", ""), cx, pad + 43 * d, p);

        // All-day strip across the top of the content column, at most two rows.
        float left = pad + col1 + 6 * d, right = wPx - pad, y = pad;
        p.setTextAlign(Paint.Align.LEFT);
        int allDay = 0;
        for (JSONObject e : events) {
            if (allDay >= 2) break;
            // An event is drawn here when it has no start time or is flagged multi; timed
            // single-day events go to the body instead.
            if (!e.optString("start", "").isEmpty() && !e.optBoolean("multi")) continue;
            // Keeps the event's RGB and replaces its alpha with 0x38 for a translucent strip.
            p.setColor(parse(e.optString("color"), 0xFF8E8E93) & 0x00FFFFFF | 0x38000000);
            cv.drawRoundRect(new RectF(left, y, right, y + 16 * d), 4 * d, 4 * d, p);
            p.setColor(ink); p.setTextSize(11 * d);
            cv.drawText(ellipsize(p, e.optString("title", ""), right - left - pad), left + 6 * d, y + pad, p);
            // Each strip moves y down 19 dp, so two all-day events push the hour grid 38 dp lower.
            y += 19 * d; allDay++;
        }

        // Scaled-time body: 12 hours if we have the height for it, otherwise a
        // 6-hour window, starting an hour before the current one.
        int window = tall ? 12 : 6;
        int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Clamps the window within the day: at 22:xx a 6-hour window starts at 18, at 0:xx it
        // starts at 0.
        int startHour = Math.max(0, Math.min(now.get(Calendar.HOUR_OF_DAY) - 1, 24 - window));
        // Whatever height the all-day strips leave is split evenly across the window's hours.
        float top = y + 4 * d, bottom = hPx - pad, hourH = (bottom - top) / window;
        float labelX = left + 34 * d;
        for (int i = 0; i < window; i++) {
            p.setColor(sub); float hb = top + i * hourH;
            p.setTextSize(9 * d); p.setTypeface(Typeface.DEFAULT);
            p.setTextAlign(Paint.Align.RIGHT);
            cv.drawText((startHour + i) + ":00", labelX - 4 * d, hb + 3 * d, p);
            // Gridlines reuse the sub colour's RGB at alpha 0x26.
            p.setColor((sub & 0x00FFFFFF) | 0x26000000);
            cv.drawRect(labelX, hb, right, hb + 1 * d, p);
        }
        p.setTextAlign(Paint.Align.LEFT);
        for (JSONObject e : events) {
            int s = minutes(e.optString("start", ""));
            if (s < 0 || e.optBoolean("multi")) continue;
            // A missing end means one hour, and every block is at least 15 minutes, so 9:00 ending
            // 8:50 draws as 9:00–9:15.
            int en = minutes(e.optString("end", "")); if (en < 0) en = s + 60;
            en = Math.max(en, s + 15);
            // Offset from the window start in minutes, scaled by hour height: with startHour 8 and
            // 20 px per hour, 9:30 lands 30 px below top.
            float b = top + (s - startHour * 60) / 60f * hourH;
            // At least pad tall so a short event still fits its text line.
            float blockH = Math.max((en - s) / 60f * hourH - 1 * d, pad);
            if (b + blockH <= top || b >= bottom) continue; // entirely outside the visible window
            // Blocks crossing the window edges are clipped to it, and the text follows the clipped
            // top so it stays visible.
            float clamped = Math.max(b, top), segH = Math.min(b + blockH, bottom) - clamped;
            p.setColor(parse(e.optString("color"), 0xFF8E8E93));
            cv.drawRoundRect(new RectF(labelX + 2 * d, clamped, right, clamped + segH), 4 * d, 4 * d, p);
            p.setColor(0xD9FFFFFF); p.setTextSize(10 * d); p.setTypeface(Typeface.DEFAULT);
            String time = e.optString("start", "");
            cv.drawText(time, labelX + 7 * d, clamped + pad, p);
            // The title starts after the measured start-time text plus a 4 dp gap.
            float afterTime = labelX + 7 * d + p.measureText(time) + 4 * d;
            p.setColor(0xFFFFFFFF); p.setTextSize(11 * d); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            cv.drawText(ellipsize(p, e.optString("title", ""), right - afterTime - 4 * d), afterTime, clamped + pad, p);
        }

        // Current-time line, if we're inside the visible window.
        if (now.get(Calendar.HOUR_OF_DAY) >= startHour && now.get(Calendar.HOUR_OF_DAY) < startHour + window) {
            // nowMin includes minutes, so at 9:30 with startHour 8 the line sits 1.5 hour heights
            // below top.
            float ny = top + (nowMin - startHour * 60) / 60f * hourH;
            p.setColor(0xFFDC2626);
            cv.drawCircle(labelX, ny, 3 * d, p);
            cv.drawRect(labelX, ny - 0.75f * d, right, ny + 0.75f * d, p);
        }

        // Without a snapshot a prompt to open the app is drawn at the top of the content column.
        if (!WidgetData.hasSnapshot(c)) {
            p.setColor(sub); p.setTextSize(12 * d); p.setTypeface(Typeface.DEFAULT);
            cv.drawText(WidgetData.t(lang, "Otevři Pamatovák", "Open Pamatovák", "Öffne Pamatovák"), left, pad + 12 * d, p);
        }
        return bmp;
    }

    // Truncates by measured width at the current font size, adding an ellipsis.
    private static String ellipsize(Paint p, String s, float maxWidth) {
        // A non-positive width yields an empty string, so cramped layouts draw no text.
        if (maxWidth <= 0) return "";
        if (p.measureText(s) <= maxWidth) return s;
        // breakText counts the characters that fit in the width left after reserving room for the
        // ellipsis.
        int n = p.breakText(s, true, maxWidth - p.measureText("…"), null);
        return s.substring(0, Math.max(0, n)) + "…";
    }

    // ── Receivers: redraw on update and on resize. ──
    public static class Month extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { for (int id : ids) drawMonth(c, m, id); }
        /**
         * Resizing changes the options, so the grid bitmap is redrawn at the new size.
         */
        @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) { drawMonth(c, m, id); }
    }

    public static class Timeline extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { for (int id : ids) drawTimeline(c, m, id); }
        /**
         * A resize can cross the 250 dp height threshold and switch between the 6- and 12-hour
         * windows.
         */
        @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) { drawTimeline(c, m, id); }
    }
}
