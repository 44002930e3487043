/*
 * Sets whether the window's status and navigation bars use their light appearance, according to a
 * style chosen from JavaScript and, for "auto", the device's current night mode. setStyle stores
 * the style and reapplies it, and handleOnConfigurationChanged reapplies it whenever the
 * configuration changes, so "auto" follows night mode as it switches; ready just resolves.
 */
package cz.zaldetia.app;

import android.content.res.Configuration;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Appearance")
public class AppearancePlugin extends Plugin {
    /**
     * Only "light" and "auto" are recognised; any other value turns the light bar appearance off.
     */
    private String style = "auto";

    @PluginMethod
    public void setStyle(PluginCall call) {
        this.style = call.getString("style", "auto");
        apply();
        call.resolve();
    }

    @PluginMethod
    public void ready(PluginCall call) {
        call.resolve();
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        apply();
    }

    private void apply() {
        // The window's insets controller is changed on the UI thread, posted from whichever thread
        // invoked the plugin.
        getActivity().runOnUiThread(() -> {
            // Reads the live configuration rather than the passed-in one, so both callers share
            // one path.
            int nightMask = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean dark = nightMask == Configuration.UI_MODE_NIGHT_YES;
            // Light system bars (dark icons) for the light style, or for "auto" while the device is not in night mode
            boolean lightBars = "light".equals(style) || ("auto".equals(style) && !dark);
            Window window = getActivity().getWindow();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            insetsController.setAppearanceLightStatusBars(lightBars);
            insetsController.setAppearanceLightNavigationBars(lightBars);
        });
    }
}
