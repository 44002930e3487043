/*
 * Runs two home screen list widgets, a reminders list (kind 0) and an agenda (kind 1), whose rows
 * come from WidgetData. Both refresh and the providers' onUpdate go through draw, which builds
 * each instance's frame and points its list at ListService. Notifying a data change makes each
 * Factory reload its rows and build one RemoteViews per row. Row taps reach Actions through one
 * broadcast template per kind, filled in with per-row extras. A "done" tap records completion and
 * redraws every widget, and any other tap opens MainActivity at the row's link.
 */
package cz.zaldetia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen list widgets for reminders and the day's agenda, read from
 * {@link WidgetData}.
 */
public final class ZaldetiaWidgets {

    private ZaldetiaWidgets() {}

    /** A row tapped opens the app there; the tick inside it is the exception. */
    static final String ACTION = "cz.zaldetia.app.WIDGET";
    /**
     * EXTRA_DO carries "open" or "done" and picks the branch in Actions.onReceive.
     */
    static final String EXTRA_DO = "do";
    static final String EXTRA_ID = "id";
    static final String EXTRA_DUE = "due";
    static final String EXTRA_LINK = "link";
    /**
     * Travels only on the service intent, telling the Factory which rows to load.
     */
    static final String EXTRA_KIND = "kind";

    /** Everything that can put a widget on screen, redrawn together. */
    static void refresh(Context c) {
        // DayWidgets are redrawn even when neither list widget is placed.
        DayWidgets.refresh(c);

        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        for (Class<?> cls : new Class<?>[] { Reminders.class, Agenda.class }) {
            ComponentName who = new ComponentName(c, cls);
            int[] ids = mgr.getAppWidgetIds(who);
            // No placed instances of this provider means no views are built or notified.
            if (ids.length == 0) continue;
            // Kind 0 is the reminders list, 1 the agenda.
            int kind = cls == Reminders.class ? 0 : 1;
            draw(c, mgr, ids, kind);
            // Makes the list reload its rows.
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        }
    }

    // --------------------------------------------------------------- providers

    /** Pending intent flags: mutable for the list template, immutable otherwise. */
    private static int flags(boolean mutable) {
        // On Android 12 and later every pending intent must state its mutability explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The list template must be mutable so the rows' fill-in intents apply.
            int base = mutable
                ? PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_IMMUTABLE;
            return base | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Before Android 12 a pending intent is mutable unless FLAG_IMMUTABLE is set, so only the
        // immutable case adds a flag.
        return mutable
            ? PendingIntent.FLAG_UPDATE_CURRENT
            : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private static void draw(Context c, AppWidgetManager mgr, int[] ids, int kind) {
        // Read once and shared by every instance drawn in this call.
        String lang = WidgetData.lang(c);
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_list);

            String title = kind == 0
                ? WidgetData.t(lang, "Připomínky", "Reminders", "Erinnerungen")
                : WidgetData.t(lang, "Kalendář", "Calendar", "Kalender");
            v.setTextViewText(R.id.widget_title, title + " · " + WidgetData.todayLabel(c));
            v.setTextViewText(R.id.widget_empty, kind == 0
                ? WidgetData.t(lang, "Nic na řadě", "Nothing due", "Nichts fällig")
                : WidgetData.t(lang, "Žádné události", "No events", "Keine Termine"));

            // Distinguish instances or two different lists hand each other one
            // factory.
            Intent svc = new Intent(c, ListService.class);
            svc.putExtra(EXTRA_KIND, kind);
            svc.setData(Uri.parse("zaldetia-widget://" + kind + "/" + id));
            v.setRemoteAdapter(R.id.widget_list, svc);
            v.setEmptyView(R.id.widget_list, R.id.widget_empty);

            // The title opens the app.
            Intent open = new Intent(c, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one title
            // pending intent.
            v.setOnClickPendingIntent(R.id.widget_title,
                PendingIntent.getActivity(c, 0, open, flags(false)));

            // The rows fill this template in with their own extras.
            Intent tap = new Intent(c, Actions.class);
            tap.setAction(ACTION);
            // The request code is the kind, so reminders and agenda get separate templates instead
            // of one overwriting the other.
            v.setPendingIntentTemplate(R.id.widget_list,
                PendingIntent.getBroadcast(c, kind, tap, flags(true)));

            mgr.updateAppWidget(id, v);
        }
    }

    /** Upcoming reminders, one line each with its own tick. */
    public static class Reminders extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
            // The same work refresh does, limited to the ids the system asks for.
            draw(c, mgr, ids, 0);
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        }
    }

    /** The agenda. */
    public static class Agenda extends AppWidgetProvider {
        @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
            draw(c, mgr, ids, 1);
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        }
    }

    // ----------------------------------------------------------------- the list

    public static class ListService extends RemoteViewsService {
        @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
            // A missing kind extra falls back to the reminders list.
            return new Factory(getApplicationContext(), intent.getIntExtra(EXTRA_KIND, 0));
        }
    }

    private static final class Factory implements RemoteViewsService.RemoteViewsFactory {
        private final Context c;
        private final int kind;
        /**
         * Empty until onDataSetChanged runs, so getCount reports 0 before the first load.
         */
        private List<WidgetData.Row> rows = new ArrayList<>();

        Factory(Context c, int kind) { this.c = c; this.kind = kind; }

        @Override public void onCreate() {}
        @Override public void onDestroy() {}
        @Override public int getCount() { return rows.size(); }
        @Override public RemoteViews getLoadingView() { return null; }
        /**
         * Three layouts: day heading, reminder row and event row.
         */
        @Override public int getViewTypeCount() { return 3; }
        @Override public long getItemId(int i) { return i; }
        /**
         * Ids are positions, so they are not stable across reloads.
         */
        @Override public boolean hasStableIds() { return false; }

        @Override public void onDataSetChanged() {
            // Replaces the whole list, reading either reminders or agenda according to the kind
            // fixed at construction.
            rows = kind == 0
                ? WidgetData.reminders(c)
                : WidgetData.agenda(c);
        }

        @Override public RemoteViews getViewAt(int position) {
            // Guards against a position that went stale after the list shrank on reload.
            if (position < 0 || position >= rows.size()) return null;
            WidgetData.Row r = rows.get(position);

            // Row kinds: 0 reminder, 1 event, 2 day heading.
            if (r.kind == 2) {
                RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_row_day);
                v.setTextViewText(R.id.row_day, r.title);
                return v;
            }

            RemoteViews v = new RemoteViews(c.getPackageName(),
                r.kind == 0
                    ? R.layout.widget_row_reminder
                    : R.layout.widget_row_event);
            v.setTextViewText(R.id.row_title, r.title);
            v.setTextViewText(R.id.row_sub, r.sub);
            // Collapses the subtitle when empty, so r.sub must not be null.
            v.setViewVisibility(R.id.row_sub, r.sub.isEmpty() ? View.GONE : View.VISIBLE);

            Intent open = new Intent();
            open.putExtra(EXTRA_DO, "open");
            open.putExtra(EXTRA_LINK, r.link);
            // Only row_main gets the open extras, so a tap on the tick never opens the app.
            v.setOnClickFillInIntent(R.id.row_main, open);

            if (r.kind == 0) {
                // Calls ImageView.setColorFilter(int) to tint the tick with the row's colour, and
                // the subtitle matches it.
                v.setInt(R.id.row_tick, "setColorFilter", r.color);
                v.setTextColor(R.id.row_sub, r.color);

                Intent done = new Intent();
                done.putExtra(EXTRA_DO, "done");
                done.putExtra(EXTRA_ID, r.id);
                done.putExtra(EXTRA_DUE, r.due);
                // Carries id and due so Actions can record which occurrence was completed.
                v.setOnClickFillInIntent(R.id.row_tick, done);
            } else {
                // Events show their colour on a side bar instead of a tick.
                v.setInt(R.id.row_bar, "setColorFilter", r.color);
            }
            return v;
        }
    }

    // ----------------------------------------------------------------- actions

    public static class Actions extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent intent) {
            if (intent == null) return;
            // Only an explicit "done" marks completion; any other or missing value falls through
            // to opening the app.
            if ("done".equals(intent.getStringExtra(EXTRA_DO))) {
                done(c, intent.getStringExtra(EXTRA_ID),
                        intent.getStringExtra(EXTRA_DUE));
                return;
            }
            // Open the app at the row's link.
            String link = intent.getStringExtra(EXTRA_LINK);
            // Rows without a link open the app at its default entry.
            if (link == null || link.isEmpty()) link = "zaldetia://open";

            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // The explicit class keeps the view intent inside MainActivity instead of letting
            // another app resolve the link.
            open.setClass(c, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failed launch is swallowed, so a bad link does nothing visible.
            try { c.startActivity(open); } catch (Exception ignored) {}
        }

        private void done(Context c, String id, String due) {
            // Without an id there is nothing to record, so nothing is redrawn either.
            if (id == null || id.isEmpty()) return;
            // A missing due is stored as an empty string.
            WidgetData.addDone(c, id, due == null ? "" : due);
            // Redraws every widget, including DayWidgets, so the ticked row disappears where the
            // data no longer lists it.
            refresh(c);
            WidgetBridgePlugin.queued();
        }
    }
}
