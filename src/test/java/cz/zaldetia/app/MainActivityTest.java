/*
 * Checks the app shell through a Host: plugin registration at launch, and that Back hands the task
 * to the system only when the page says it did not handle it. It also checks how a deep-link
 * intent reaches WidgetBridge's open listener, and the replies of WidgetBridge's own calls.
 * Appearance's style handling is checked by reading the system bar appearance flags from the
 * window. Each test launches its own Host, so no state is shared between tests.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import cz.zaldetia.host.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app shell: launch, Back, deep links, and WidgetBridge's and Appearance's own calls. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An explicit VIEW intent for MainActivity; host.app only supplies the context, so the Host
     * need not be launched.
     */
    private static Intent link(Host host, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(host.app, MainActivity.class);
    }

    @Test
    public void launchRegistersTheTwelvePlugins() {
        Host host = new Host().launch(null);
        String[] names = {"WidgetBridge", "Appearance", "Dictation", "DeviceCalendars", "Maps", "Contacts",
            "UrgentAlarms", "LocationReminders", "TravelTime", "CalDav", "Notifier", "SecretStore"};
        // Each plugin must be reachable through the bridge by its registered name.
        for (String name : names) assertNotNull(name, host.bridge().getPlugin(name));
    }

    @Test
    public void backMovesTheTaskOnlyWhenThePageDidNotHandleIt() {
        Host host = new Host().launch(null);
        // The argument is the page's answer: true keeps the task in front, and false moves it to
        // the back.
        host.back("true");
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        host.back("false");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void deepLinksReachTheOpenListenerOnce() throws Exception {
        // The launch intent's link is held until a listener for open is added, then delivered
        // once.
        Host host = new Host().launch(link(new Host(), "zaldetia://open?reminder=a"));
        host.call("WidgetBridge", "addListener", "{\"eventName\":\"open\"}");
        // Slashes in the URL appear as \/ in the page text, as the JSON writer emits them.
        assertEquals(List.of("event WidgetBridge.open {\"url\":\"zaldetia:\\/\\/open?reminder=a\"}"), host.toPage());
        // A second registration does not replay the launch link.
        host.call("WidgetBridge", "addListener", "{\"eventName\":\"open\"}");
        assertEquals(List.of(), host.toPage());
        // A link that arrives while the app runs produces page messages again.
        host.newIntent(link(host, "zaldetia://open?event=9"));
        assertEquals(2, host.toPage().size());
    }

    @Test
    public void bridgeCallsAnswer() throws Exception {
        Host host = new Host().launch(null);
        JSONObject info = host.call("WidgetBridge", "appInfo", "{}").getJSONObject("data");
        assertEquals("1.0", info.getString("version"));
        assertEquals("1", info.getString("build"));
        assertTrue(info.getString("system").startsWith("Android "));
        assertTrue(info.has("model") && info.has("device") && info.has("vendorId"));
        assertTrue(info.getLong("launched") <= System.currentTimeMillis());
        // With nothing stored, the take calls answer an empty map or empty lists.
        assertEquals("{}", host.call("WidgetBridge", "takeSnoozed", "{}").getJSONObject("data").getJSONObject("until").toString());
        assertEquals("[]", host.call("WidgetBridge", "takeReopened", "{}").getJSONObject("data").getJSONArray("reopens").toString());
        assertEquals("[]", host.call("WidgetBridge", "takeWatchAdds", "{}").getJSONObject("data").getJSONArray("texts").toString());
        assertTrue(host.call("WidgetBridge", "setWatchAdd", "{}").getBoolean("success"));
        assertTrue(host.call("WidgetBridge", "dropLater", "{}").getBoolean("success"));

        // on true sets the keep-screen-on window flag, and a call without on clears it.
        host.call("WidgetBridge", "keepAwake", "{\"on\":true}");
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.call("WidgetBridge", "keepAwake", "{}");
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Status and navigation bar flags must always match, so one boolean stands for both.
     */
    private static boolean lightBars(Host host) {
        int look = host.activity.getWindow().getInsetsController().getSystemBarsAppearance();
        boolean status = (look & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0;
        assertEquals(status, (look & WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) != 0);
        return status;
    }

    @Test
    public void appearanceFollowsStyleAndNightMode() throws Exception {
        Host host = new Host().launch(null);
        // light and dark fix the bar style, while auto follows night mode: light bars by day and
        // dark bars at night.
        host.call("Appearance", "setStyle", "{\"style\":\"light\"}");
        assertTrue(lightBars(host));
        host.call("Appearance", "setStyle", "{\"style\":\"dark\"}");
        assertFalse(lightBars(host));
        host.call("Appearance", "setStyle", "{\"style\":\"auto\"}");
        assertTrue(lightBars(host));
        host.night(true);
        assertFalse(lightBars(host));
        host.night(false);
        assertTrue(lightBars(host));
        assertTrue(host.call("Appearance", "ready", "{}").getBoolean("success"));
    }
}
