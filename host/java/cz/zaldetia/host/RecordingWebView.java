package cz.zaldetia.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the web view: keeps every script the bridge evaluates (the replies and
 * events meant for the page), and answers the app's Back question the way the page would.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    /** What window.zaldetiaBack() yields through the app's script: "true", "false", ... */
    static String backAnswer = "false";

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        if (script.contains("zaldetiaBack") && callback != null) callback.onReceiveValue(backAnswer);
    }
}
