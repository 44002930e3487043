/*
 * Sends HTTP requests on behalf of JavaScript, but only to HTTPS hosts that are icloud.com or its
 * subdomains, and runs each one on a four-thread pool. request validates the URL, then on the pool
 * builds the request, follows up to five redirects by hand and checks each hop with allowed, and
 * resolves with status, body and lower-cased headers. All requests share one OkHttpClient from
 * client(timeout), which has automatic redirects turned off so the loop sees every 3xx response.
 */
package cz.zaldetia.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

@CapacitorPlugin(name = "CalDav")
public class CalDavPlugin extends Plugin {
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private OkHttpClient client;

    /**
     * Synchronized because pool threads call it concurrently; a new client is built only when the
     * read timeout differs, e.g. calls with 20000, 5000, 5000 build two clients.
     */
    private synchronized OkHttpClient client(int timeout) {
        if (this.client == null || this.client.readTimeoutMillis() != timeout) {
            this.client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        }
        return this.client;
    }

    private static boolean allowed(String raw) {
        try {
            URL url = new URL(raw);
            String host = url.getHost().toLowerCase();
            return "https".equals(url.getProtocol()) && (host.equals("icloud.com") || host.endsWith(".icloud.com"));
        } catch (Exception ignored) {
            return false;
        }
    }

    @PluginMethod
    public void request(PluginCall call) {
        String method = call.getString("method", "GET").toUpperCase();
        String url = call.getString("url", "");
        JSObject headers = call.getObject("headers", new JSObject());
        String body = call.getString("body");
        // Milliseconds, used for the connect, read and write timeouts alike.
        int timeout = call.getInt("timeout", 20000);
        // Checked before queuing, so a disallowed URL never reaches the network.
        if (!allowed(url)) {
            call.reject("Only iCloud");
            return;
        }
        pool.execute(() -> {
            String current = url;
            try {
                // Redirects are followed manually so each hop can be checked against the host allow-list
                for (int hop = 0; hop < 5; hop++) {
                    Request.Builder builder = new Request.Builder().url(current);
                    // A Content-Type entry in headers replaces this default instead of being sent
                    // as a plain header.
                    MediaType type = MediaType.parse("application/xml; charset=utf-8");
                    Iterator<String> keys = headers.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = headers.getString(key);
                        if (value == null) continue;
                        if (key.equalsIgnoreCase("Content-Type")) type = MediaType.parse(value);
                        else builder.header(key, value);
                    }
                    // Set after the caller's headers, so it replaces any User-Agent they gave.
                    builder.header("User-Agent", "Zaldetia/1.0 (Android)");
                    // Without a body, methods that require one, such as POST, get an empty body;
                    // the same method and body are resent on every hop.
                    RequestBody requestBody = body != null
                        ? RequestBody.create(body, type)
                        : HttpMethod.requiresRequestBody(method) ? RequestBody.create(new byte[0], type) : null;
                    builder.method(method, requestBody);
                    try (Response response = client(timeout).newCall(builder.build()).execute()) {
                        int status = response.code();
                        String redirect = response.header("Location");
                        if ((status == 301 || status == 302 || status == 307 || status == 308) && redirect != null) {
                            current = new URL(new URL(current), redirect).toString();
                            if (!allowed(current)) {
                                call.reject("Redirected away from iCloud");
                                return;
                            }
                            continue;
                        }
                        JSObject responseHeaders = new JSObject();
                        // For repeated headers only the last value is kept.
                        for (String name : response.headers().names()) responseHeaders.put(name.toLowerCase(), response.header(name));
                        JSObject result = new JSObject();
                        result.put("status", status);
                        result.put("body", response.body() != null ? response.body().string() : "");
                        result.put("headers", responseHeaders);
                        call.resolve(result);
                        return;
                    }
                }
                call.reject("Too many redirects");
            } catch (Exception error) {
                // Timeouts, network errors and malformed redirect URLs all end here.
                call.reject(error.getMessage() != null ? error.getMessage() : "Request failed");
            }
        });
    }
}
