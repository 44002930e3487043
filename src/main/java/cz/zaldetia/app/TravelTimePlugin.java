/*
 * Gives the web layer location permission checks, the current position and route estimates, and
 * forwards plan and live items to TravelRefresh. Permission state comes from statusName, and
 * always adds background access on top of it. Both here and eta get a position through locate,
 * which tries a fresh fix, then the newest cached one, and reports null on failure. eta then posts
 * the position, the destination and the mode as JSON to the route API on a worker thread and
 * resolves with seconds and meters.
 */
package cz.zaldetia.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Location and travel-time bridge for the web layer:
 *   • setPlan            — hands the planned items to TravelRefresh.
 *   • setLive            — hands the active item to TravelRefresh.
 *   • status / request / requestAlways — location permission ladder.
 *   • here / eta         — current position and a route estimate from it.
 */
@CapacitorPlugin(
    name = "TravelTime",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "background", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
    })
public class TravelTimePlugin extends Plugin {

    private static final String API = "https://route.example/api/route";

    // True only when the package manager reports the permission as granted to this app's context.
    private boolean has(String p) {
        return ContextCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_GRANTED;
    }

    // Either fine or coarse location counts as "granted", so approximate location is enough.
    // Otherwise Capacitor's stored state decides: DENIED gives "denied", and any other state gives
    // "prompt".
    private String statusName() {
        if (has(Manifest.permission.ACCESS_FINE_LOCATION) ||
            has(Manifest.permission.ACCESS_COARSE_LOCATION)) return "granted";
        return getPermissionState("location") == PermissionState.DENIED ? "denied" : "prompt";
    }

    // Android 10 (Q) brought a separate background permission, so on older releases a foreground
    // grant already means always. From Q on, only ACCESS_BACKGROUND_LOCATION counts.
    private boolean always() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return "granted".equals(statusName());
        }
        return has(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Besides the computed permission state, status always reports here and live as true.
        call.resolve(new JSObject().put("status", statusName()).put("always", always())
            .put("here", true).put("live", true));
    }

    @PluginMethod
    public void request(PluginCall call) {
        // Skips the system dialog when access is already granted. Otherwise asked reports whatever
        // state the dialog left.
        if ("granted".equals(statusName())) {
            call.resolve(new JSObject().put("status", "granted"));
            return;
        }
        requestPermissionForAlias("location", call, "asked");
    }

    @PermissionCallback
    private void asked(PluginCall call) {
        call.resolve(new JSObject().put("status", statusName()));
    }

    @PluginMethod
    public void requestAlways(PluginCall call) {
        // Background access is requested only when foreground access is granted and background
        // access is not yet held. In every other case the current state is returned without a
        // prompt.
        if (!"granted".equals(statusName()) || always()) {
            call.resolve(new JSObject().put("status", statusName()).put("always", always()));
            return;
        }
        requestPermissionForAlias("background", call, "alwaysAsked");
    }

    @PermissionCallback
    private void alwaysAsked(PluginCall call) {
        call.resolve(new JSObject().put("status", statusName()).put("always", always()));
    }

    @PluginMethod
    public void setPlan(PluginCall call) {
        // An absent items key is passed to TravelRefresh as an empty array.
        JSArray items = call.getArray("items", new JSArray());
        TravelRefresh.setPlan(getContext(), items);
        call.resolve();
    }

    @PluginMethod
    public void setLive(PluginCall call) {
        // An absent item key is passed as null.
        TravelRefresh.setLive(getContext(), call.getObject("item", null));
        call.resolve();
    }

    // Nothing to register on Android; resolves an empty object.
    @PluginMethod
    public void pushToken(PluginCall call) {
        call.resolve(new JSObject());
    }

    // ── GPS ─────────────────────────────────────────────────────────────────

    private interface Found { void at(@Nullable Location l); }

    // cb gets null when permission is missing, when either location request fails or throws, or
    // when no cached fix exists.
    private void locate(Found cb) {
        if (!"granted".equals(statusName())) {
            cb.at(null);
            return;
        }
        FusedLocationProviderClient fused =
            LocationServices.getFusedLocationProviderClient(getContext());
        // getCurrentLocation needs a cancellation token. This one is never cancelled in this
        // class.
        CancellationTokenSource cts = new CancellationTokenSource();
        try {
            fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.getToken())
                .addOnSuccessListener(loc -> {
                    if (loc != null) { cb.at(loc); return; }
                    // No fresh fix — fall back to the newest cached one.
                    fused.getLastLocation()
                        .addOnSuccessListener(cb::at)
                        .addOnFailureListener(e -> cb.at(null));
                })
                .addOnFailureListener(e -> cb.at(null));
        } catch (Exception e) {
            cb.at(null);
        }
    }

    @PluginMethod
    public void here(PluginCall call) {
        locate(loc -> {
            JSObject out = new JSObject();
            // Without a fix, here resolves with an empty object instead of rejecting, so callers
            // must check for lat.
            if (loc != null) out.put("lat", loc.getLatitude()).put("lon", loc.getLongitude());
            call.resolve(out);
        });
    }

    // ── ETA: current position → place name/address, via the route API. ──

    @PluginMethod
    public void eta(PluginCall call) {
        String to = call.getString("to", "");
        // Any mode other than "walk", including a missing one, becomes "car".
        String mode = "walk".equals(call.getString("mode")) ? "walk" : "car";
        // Also covers an explicit null, since the default applies only when the key is absent.
        if (to == null || to.trim().isEmpty()) {
            call.reject("no place", "notFound");
            return;
        }
        // Checked before locate so a missing permission gets its own "denied" code instead of
        // "noLocation".
        if (!"granted".equals(statusName())) {
            call.reject("location not allowed", "denied");
            return;
        }
        locate(loc -> {
            if (loc == null) {
                call.reject("no location", "noLocation");
                return;
            }
            // Location task listeners run on the main thread, where Android forbids network I/O,
            // so the request runs on its own thread.
            new Thread(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("from", new JSONObject()
                        .put("lat", loc.getLatitude()).put("lon", loc.getLongitude()));
                    body.put("to", to.trim());
                    body.put("mode", mode);
                    HttpURLConnection http = (HttpURLConnection)
                        new URL(API).openConnection();
                    http.setRequestMethod("POST");
                    // Up to 8 s to connect and 12 s per read, so a stalled server fails after
                    // about 20 s.
                    http.setConnectTimeout(8000);
                    http.setReadTimeout(12000);
                    http.setDoOutput(true);
                    http.setRequestProperty("content-type", "application/json");
                    try (OutputStream os = http.getOutputStream()) {
                        os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = http.getResponseCode();
                    // Non-200 responses release the connection before rejecting. On 200 the input
                    // stream is closed by try-with-resources.
                    if (code != 200) http.disconnect();
                    // A 404 reuses the notFound code that an empty destination gets, so both reach
                    // the caller the same way.
                    if (code == 404) { call.reject("place not found", "notFound"); return; }
                    if (code != 200) { call.reject("no way (" + code + ")"); return; }
                    String raw;
                    try (InputStream is = http.getInputStream();
                         Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A")) {
                        raw = s.hasNext() ? s.next() : "{}";
                    }
                    JSONObject json = new JSONObject(raw);
                    // Missing fields default to 0. For example, a body of {"seconds":600} resolves
                    // with seconds 600 and meters 0.
                    call.resolve(new JSObject()
                        .put("seconds", json.optInt("seconds", 0))
                        .put("meters", json.optInt("meters", 0)));
                } catch (Exception e) {
                    // Any I/O error, timeout or malformed JSON ends in a rejection carrying the
                    // exception message.
                    call.reject("no way: " + e.getMessage());
                }
            }).start();
        });
    }
}
