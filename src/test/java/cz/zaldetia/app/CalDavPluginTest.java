/*
 * Runs the CalDav plugin's request method through a launched Host against a MockWebServer that
 * speaks TLS on the address caldav.icloud.com resolves to. Each test queues canned replies and
 * calls the plugin through the request helper. It then checks both the JSON the page would receive
 * (data on success, error.message on failure) and what the server actually recorded. A new server
 * is started before every test and shut down after it, so queued replies and request counts never
 * carry over from one test to the next.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cz.zaldetia.host.Host;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CalDav against a local HTTPS server that answers for caldav.icloud.com (the hosts file). */
@RunWith(RobolectricTestRunner.class)
public class CalDavPluginTest {
    private Host host;
    private MockWebServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // launch(null) starts the app with no intent; each test gets its own Host.
        host = new Host().launch(null);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The server's key and certificate come from server.p12 in the directory named by a system
        // property, so the run fails here if that property is unset.
        try (FileInputStream in = new FileInputStream(System.getProperty("zaldetia.stand-ins") + "/server.p12")) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The same password opens the store and its private key.
        kmf.init(keys, "stand-in".toCharArray());
        // Under Robolectric Conscrypt is the first provider, and the JDK's own TLS server can't start.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        // Null trust managers and random source take the provider defaults; only the server side
        // needs a key here.
        tls.init(kmf.getKeyManagers(), null, null);
        server = new MockWebServer();
        // false means the server answers requests directly and does not act as a tunnelling proxy.
        server.useHttps(tls.getSocketFactory(), false);
        // Port 0 lets the system choose a free port, which base then reads back, so the plugin
        // sees the real iCloud host name with only the port differing.
        server.start(InetAddress.getByName("caldav.icloud.com"), 0);
        base = "https://caldav.icloud.com:" + server.getPort();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * The options are built by string concatenation, so method and url must not contain quotes,
     * and more must be empty or begin with a comma, as in the headers and body of the first test.
     */
    private JSONObject request(String method, String url, String more) throws Exception {
        return host.call("CalDav", "request", new JSONObject("{\"method\":\"" + method + "\",\"url\":\"" + url + "\"" + more + "}"));
    }

    @Test
    public void requestPassesHeadersAndBodyAndReturnsTheReply() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(207).setHeader("DAV", "1, calendar-access").setBody("<multistatus/>"));
        // The method is sent in lower case to check that the plugin upper-cases it before sending.
        JSONObject reply = request("propfind", base + "/me/", ",\"headers\":{\"Depth\":\"1\",\"Content-Type\":\"text/xml\"},\"body\":\"<propfind/>\"")
                .getJSONObject("data");
        assertEquals(207, reply.getInt("status"));
        assertEquals("<multistatus/>", reply.getString("body"));
        // Reply header names come back lower-cased: DAV is read as dav.
        assertEquals("1, calendar-access", reply.getJSONObject("headers").getString("dav"));
        RecordedRequest sent = server.takeRequest();
        assertEquals("PROPFIND", sent.getMethod());
        assertEquals("1", sent.getHeader("Depth"));
        // The page sent plain text/xml; the request on the wire carries charset=utf-8 as well.
        assertEquals("text/xml; charset=utf-8", sent.getHeader("Content-Type"));
        assertEquals("<propfind/>", sent.getBody().readUtf8());
    }

    @Test
    public void relativeRedirectsOnICloudAreFollowed() throws Exception {
        // A relative Location is resolved against the same iCloud host and followed.
        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "/moved/"));
        server.enqueue(new MockResponse().setBody("here"));
        assertEquals("here", request("GET", base + "/me/", "").getJSONObject("data").getString("body"));
        // The first recorded request is the original /me/; only the second shows the redirected
        // path.
        server.takeRequest();
        assertEquals("/moved/", server.takeRequest().getPath());
    }

    @Test
    public void redirectsAwayOrTooManyAreRejected() throws Exception {
        // An absolute Location to another host ends the call with an error after one request.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "https://example.com/"));
        assertEquals("Redirected away from iCloud", request("GET", base + "/me/", "").getJSONObject("error").getString("message"));
        // Five chained 307s: the plugin sends /me/ and then /again/0 through /again/3, and the
        // fifth redirect is refused, so five requests in this call plus one in the first make the
        // six counted below.
        for (int i = 0; i < 5; i++) server.enqueue(new MockResponse().setResponseCode(307).setHeader("Location", "/again/" + i));
        assertEquals("Too many redirects", request("GET", base + "/me/", "").getJSONObject("error").getString("message"));
        assertEquals(6, server.getRequestCount());
    }

    @Test
    public void onlyHttpsToICloudIsSent() throws Exception {
        // Plain http to the right host and a look-alike domain are both refused by name; for a
        // host that only starts with caldav.icloud.com just the failure is checked. None of the
        // three calls reaches the server.
        assertEquals("Only iCloud", request("GET", "http://caldav.icloud.com/me/", "").getJSONObject("error").getString("message"));
        assertEquals("Only iCloud", request("GET", "https://evilicloud.com/me/", "").getJSONObject("error").getString("message"));
        assertFalse(request("GET", "https://caldav.icloud.com.example.org/", "").getBoolean("success"));
        assertEquals(0, server.getRequestCount());
    }
}
