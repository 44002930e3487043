package cz.zaldetia.app;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Widget bridge — the web ↔ widget-dataset contract:
 *
 *   save(json)                → WidgetData.saveSnapshot + widget refresh
 *   setWatchAdd/takeWatchAdds → no-ops here
 *   takeDone/Moved            → drain the queues the widgets write
 *   takeSnoozed/Reopened      → empty results here
 *   dropLater / appInfo / keepAwake → smaller helpers
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    // The loaded instance, so widget writes can notify the web layer.
    private static WidgetBridgePlugin live;
    /**
     * The field is read once into a local so it cannot become null between the check and the call.
     */
    static void queued() { WidgetBridgePlugin p = live; if (p != null) p.notifyListeners("queued", new JSObject()); }
    // When this runtime came to life. Static so it is the process launch,
    // not the (re)load of the page.
    private static final long LAUNCHED = System.currentTimeMillis();

    /**
     * Also delivers the deep link the app was launched with.
     */
    @Override public void load() { live = this; opened(getActivity().getIntent()); }

    // While running, deep links arrive here instead of load().
    @Override protected void handleOnNewIntent(Intent intent) { opened(intent); }

    // Pass a VIEW deep link to the `open` listeners (retained until one is
    // registered). Clearing the data keeps it from being delivered twice.
    private void opened(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
        JSObject e = new JSObject();
        e.put("url", intent.getDataString());
        // Cleared before notifying so a later load() on the same intent finds no data.
        intent.setData(null);
        // Passing true retains the event until an "open" listener registers.
        notifyListeners("open", e, true);
    }

    // No-ops on Android.
    @PluginMethod public void dropLater(PluginCall call) { call.resolve(); }
    @PluginMethod public void setWatchAdd(PluginCall call) { call.resolve(); }
    @PluginMethod public void takeWatchAdds(PluginCall call) {
        call.resolve(new JSObject().put("texts", new JSArray()));
    }

    @PluginMethod
    public void save(PluginCall call) {
        WidgetData.saveSnapshot(getContext(), call.getString("json", ""));
        ZaldetiaWidgets.refresh(getContext());
        call.resolve();
    }

    @PluginMethod
    public void takeDone(PluginCall call) {
        JSArray ids = new JSArray();
        for (String id : WidgetData.takeDone(getContext())) ids.put(id);
        call.resolve(new JSObject().put("ids", ids));
    }

    // No snooze queue on Android.
    @PluginMethod
    public void takeSnoozed(PluginCall call) {
        call.resolve(new JSObject().put("until", new JSObject()));
    }

    @PluginMethod
    public void takeMoved(PluginCall call) {
        JSArray moves = new JSArray();
        for (String m : WidgetData.takeMoved(getContext())) moves.put(m);
        call.resolve(new JSObject().put("moves", moves));
    }

    @PluginMethod
    public void takeReopened(PluginCall call) {
        // No reopen queue on Android.
        call.resolve(new JSObject().put("reopens", new JSArray()));
    }

    // App version and build, device, system, install id and launch time.
    @PluginMethod
    public void appInfo(PluginCall call) {
        JSObject info = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            // versionName can be null and is sent as "" instead.
            info.put("version", pi.versionName == null ? "" : pi.versionName);
            // getLongVersionCode exists only from Android 9; earlier versions fall back to
            // versionCode.
            info.put("build", String.valueOf(
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                    ? pi.getLongVersionCode() : pi.versionCode));
        } catch (Exception e) { info.put("version", "").put("build", ""); }
        info.put("model", android.os.Build.MODEL);
        info.put("sounds", true);
        info.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        info.put("system", "Android " + android.os.Build.VERSION.RELEASE);
        // Vendor identifier: the Android ID.
        String vid = android.provider.Settings.Secure.getString(
            getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        info.put("vendorId", vid != null ? vid : "");
        // Epoch milliseconds at class load; a page reload does not change it.
        info.put("launched", LAUNCHED);
        call.resolve(info);
    }

    // Keeps the screen on while `on` is true.
    @PluginMethod
    public void keepAwake(PluginCall call) {
        // A missing or null "on" counts as off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags must change on the UI thread, and the call resolves only after the flag is
        // applied.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }
}
