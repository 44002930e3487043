package cz.zaldetia.host;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Keeps the views each widget was last given, so the host can show them as a launcher does. */
@Implements(AppWidgetManager.class)
public class LauncherWidgets extends ShadowAppWidgetManager {
    static final Map<Integer, RemoteViews> shown = new HashMap<>();

    @Implementation
    @Override
    protected void updateAppWidget(int id, RemoteViews views) {
        shown.put(id, views);
        super.updateAppWidget(id, views);
    }
}
