/*
 * Exposes three JS-callable methods that depend on the READ_CONTACTS permission under the alias
 * contacts. status reports the permission, request asks for it, and birthdays queries the contacts
 * provider for birthday events. Once permission is granted, either at load or in the asked
 * callback, one ContentObserver on the contacts URI turns provider changes into a debounced
 * changed event for JS listeners, and handleOnDestroy unregisters it. The observer field is the
 * only shared state, and watch checks it so it never registers twice.
 */
package cz.zaldetia.app;

import android.Manifest;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Native Android Contacts integration: reads contact birthdays straight from the
// contacts provider and tells JS when contacts change. Read-only.
@CapacitorPlugin(
        name = "Contacts",
        permissions = {
                @Permission(alias = "contacts", strings = {Manifest.permission.READ_CONTACTS})
        }
)
public class ContactsPlugin extends Plugin {

    // GDATA leaves the year out as --MMDD (or 0000-MMDD in v1); anything else is a year.
    private static final Pattern DATE = Pattern.compile("^(?:(\\d{4})|-)-?(\\d{2})-?(\\d{2})(?:[T ].*)?$");

    // Maps the permission to one of three strings; any state that is neither GRANTED nor DENIED is
    // reported as prompt.
    private JSObject status() {
        PermissionState state = getPermissionState("contacts");
        return new JSObject().put("status", state == PermissionState.GRANTED ? "granted"
                : state == PermissionState.DENIED ? "denied" : "prompt");
    }

    private boolean granted() {
        return getPermissionState("contacts") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void request(PluginCall call) {
        if (granted()) { call.resolve(status()); return; }
        // The result arrives in asked, named here by its method name, and the call stays pending
        // until then.
        requestPermissionForAlias("contacts", call, "asked");
    }

    @PermissionCallback
    private void asked(PluginCall call) {
        // Starts the observer on the first grant; watch returns early if one is already
        // registered.
        if (granted()) watch();
        call.resolve(status());
    }

    @Override
    public void load() {
        // Only watch when permission is already granted. First grant is handled
        // in the permission callback above.
        if (granted()) watch();
    }

    // Coalesce the burst of onChange callbacks a single contact edit fires into one
    // JS-visible event, sent 2s after the last change.
    private ContentObserver observer;
    private void watch() {
        if (observer != null) return;
        // The observer and the delayed runnable share the main looper, so removeCallbacks and
        // postDelayed act on the same queue.
        Handler main = new Handler(Looper.getMainLooper());
        Runnable fire = () -> notifyListeners("changed", new JSObject());
        observer = new ContentObserver(main) {
            @Override public void onChange(boolean selfChange) {
                // Removing the pending post before re-posting restarts the 2-second delay, so
                // changes at 0, 500 and 1000 ms yield one event at about 3000 ms.
                main.removeCallbacks(fire);
                main.postDelayed(fire, 2000);
            }
        };
        try {
            // notifyForDescendants is true, so changes to URIs below CONTENT_URI also reach
            // onChange.
            getContext().getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, observer);
        } catch (Exception e) {
            observer = null; // registration failed — allow a later retry
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (observer == null) return;
        try { getContext().getContentResolver().unregisterContentObserver(observer); }
        catch (Exception ignored) {}
        // Cleared so a later watch can register again.
        observer = null;
    }

    @PluginMethod
    public void birthdays(PluginCall call) {
        JSArray list = new JSArray();
        // Without permission the call resolves with an empty list instead of rejecting.
        if (!granted()) { call.resolve(new JSObject().put("birthdays", list)); return; }

        String[] cols = {
                ContactsContract.CommonDataKinds.Event.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Event.START_DATE
        };
        // Keeps only rows of the event MIME type whose event type is birthday; both values go in
        // as selection args.
        String sel = ContactsContract.Data.MIMETYPE + "=? AND "
                + ContactsContract.CommonDataKinds.Event.TYPE + "=?";
        String[] args = {
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
        };

        Set<String> seen = new HashSet<>();
        // Sorted by display name, so the list comes back in that order and, for duplicates, the
        // first row in that order wins.
        try (Cursor c = getContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, cols, sel, args,
                ContactsContract.CommonDataKinds.Event.DISPLAY_NAME)) {
            while (c != null && c.moveToNext()) {
                // Null columns become empty strings so the single check below skips them.
                String id = c.isNull(0) ? "" : c.getString(0);
                String name = c.isNull(1) ? "" : c.getString(1).trim();
                String date = c.isNull(2) ? "" : c.getString(2).trim();
                Matcher m = DATE.matcher(date);
                // For "--0521" the year group is null, month 5 and day 21; for
                // "1990-05-21T00:00:00" the trailing time is allowed and the year is 1990. Rows
                // that do not match are skipped.
                if (id.isEmpty() || name.isEmpty() || !m.matches()) continue;
                int month = Integer.parseInt(m.group(2));
                int day = Integer.parseInt(m.group(3));
                // Only ranges are checked, so a day of 31 in February still passes.
                if (month < 1 || month > 12 || day < 1 || day > 31) continue;
                // Deduplication runs after validation, so a malformed earlier row does not block a
                // later valid one for the same contact.
                if (!seen.add(id)) continue; // a contact can hold two birthday fields
                JSObject b = new JSObject();
                b.put("id", id);
                b.put("name", name);
                b.put("month", month);
                b.put("day", day);
                // Years of 1800 or below, such as 0000, leave year out, so JS sees month and day
                // only.
                if (m.group(1) != null && Integer.parseInt(m.group(1)) > 1800) {
                    b.put("year", Integer.parseInt(m.group(1)));
                }
                list.put(b);
            }
        } catch (Exception e) {
            // Any failure rejects the whole call; no partial list is returned.
            call.reject("birthdays: " + e.getMessage());
            return;
        }
        call.resolve(new JSObject().put("birthdays", list));
    }
}
