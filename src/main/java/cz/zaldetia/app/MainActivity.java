package cz.zaldetia.app;

import android.os.Build;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/**
 * Back handling is installed after super.onCreate(), so the bridge it queries may still be
 * starting up when Back is first pressed.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The custom plugins are registered before super.onCreate() loads the web view.
        registerPlugin(WidgetBridgePlugin.class);
        registerPlugin(AppearancePlugin.class);
        registerPlugin(DictationPlugin.class);
        registerPlugin(DeviceCalendarsPlugin.class);
        registerPlugin(MapsPlugin.class);
        registerPlugin(ContactsPlugin.class);
        registerPlugin(UrgentAlarmsPlugin.class);
        registerPlugin(LocationRemindersPlugin.class);
        registerPlugin(TravelTimePlugin.class);
        registerPlugin(CalDavPlugin.class);
        registerPlugin(NotifierPlugin.class);
        registerPlugin(SecretStorePlugin.class);
        super.onCreate(savedInstanceState);
        // No system contrast scrim behind the status and navigation bars.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }

        // System back must not kill the app. The page handles its own Back
        // navigation through window.zaldetiaBack(); only when it reports that
        // nothing was handled is the task moved to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Until the bridge and its web view exist there is no page to ask, so Back goes
                // straight to the background.
                if (getBridge() == null || getBridge().getWebView() == null) {
                    // moveTaskToBack keeps the activity alive instead of finishing it.
                    moveTaskToBack(true);
                    return;
                }
                // The script yields a JSON value, and only the literal "true" counts as handled. A
                // missing handler, or one that throws, yields false, so the task moves back
                // instead of doing nothing.
                getBridge().getWebView().evaluateJavascript(
                        "(function(){try{return !!(window.zaldetiaBack&&window.zaldetiaBack())}catch(e){return false}})()",
                        result -> {
                            if (!"true".equals(result)) {
                                moveTaskToBack(true);
                            }
                        });
            }
        });
    }
}
