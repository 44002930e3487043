/*
 * Reads a line script from a file or standard input and plays it against one Host inside a
 * Robolectric test, so the Android environment is set up as for a test. Each line is echoed, run
 * as a device step or a raw page message, and followed by the host's changes. A failing step is
 * reported as skipped and the script goes on. main() runs only the run method through JUnit and
 * exits with 0 when it passes.
 */
package cz.zaldetia.host;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric and plays a script, one step a line (see the
 * README), printing after each step what came back to the page and what the device shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The script path is passed as a system property, since JUnit runs the test method without
        // arguments.
        if (args.length > 0) System.setProperty("zaldetia.script", args[0]);
        Result r = new JUnitCore().run(Request.method(Start.class, "run"));
        r.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        // Exit status 1 when the test failed, for example when the script file cannot be opened.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // "-" and no property both mean standard input.
        String file = System.getProperty("zaldetia.script", "-");
        Host host = null;
        try (BufferedReader in = new BufferedReader(file.equals("-")
                ? new InputStreamReader(System.in) : new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    // The first step that is not a launch launches the app with the launcher's
                    // intent first. A leading launch step gets a bare Host and launches it itself,
                    // with or without a link.
                    if (host == null && !line.startsWith("launch")) host = new Host().launch(null);
                    step(host == null ? (host = new Host()) : host, line);
                } catch (Exception e) {
                    // Any exception in a step, including a bad number or unknown word, is printed
                    // and the script goes on.
                    System.out.println("step skipped: " + e);
                }
                // Changes are indented, and so are the extra lines of a multi-line widget entry.
                if (host.activity != null) for (String c : host.changes()) System.out.println("  " + c.replace("\n", "\n  "));
            }
        }
    }

    private static void step(Host host, String line) throws Exception {
        // A line beginning with "{" is a raw page message with pluginId, methodName and optional
        // options.
        if (line.startsWith("{")) {
            JSONObject m = new JSONObject(line);
            host.call(m.getString("pluginId"), m.getString("methodName"), m.optJSONObject("options"));
            return;
        }
        // Splits into at most three words: the step, its first argument, and everything after it.
        // rest is the whole text after the step word.
        String[] w = line.split("\\s+", 3);
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "launch":
                host.launch(rest.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClassName(
                        host.app, "cz.zaldetia.app.MainActivity"));
                break;
            case "time":
                long now = System.currentTimeMillis();
                long to;
                if (rest.startsWith("+")) {
                    // "+90m" gives n 90 and unit m, so time moves 90 × 60,000 = 5,400,000 ms
                    // ahead.
                    long n = Long.parseLong(rest.substring(1, rest.length() - 1));
                    char unit = rest.charAt(rest.length() - 1);
                    // An unknown unit makes parseLong fail on a non-number, so the step is
                    // skipped.
                    to = now + n * (unit == 's' ? 1000L : unit == 'm' ? 60_000L : unit == 'h' ? 3_600_000L
                            : unit == 'd' ? 86_400_000L : Long.parseLong("bad unit " + unit));
                } else {
                    // Otherwise an ISO local date-time, read in the system default zone.
                    to = LocalDateTime.parse(rest).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                }
                host.timeTo(to);
                System.out.println("  now " + new java.util.Date(System.currentTimeMillis()));
                break;
            case "boot":
                host.boot();
                break;
            case "back":
                // With no answer given, the page's Back query yields "false".
                host.back(rest.isEmpty() ? "false" : rest);
                break;
            case "link":
                host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClassName(host.app, "cz.zaldetia.app.MainActivity"));
                break;
            case "night":
                host.night(rest.equals("on"));
                break;
            case "widget":
                System.out.println("  widget " + host.placeWidget(rest) + " placed");
                break;
            case "resize":
                // Widget id, then width and height taken from the third part, e.g. "resize 3 250
                // 180".
                host.resize(Integer.parseInt(w[1]), Integer.parseInt(w[2].split("\\s+")[0]), Integer.parseInt(w[2].split("\\s+")[1]));
                break;
            case "tap":
                // With no row number, the whole widget is tapped.
                host.tapWidget(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : -1, false);
                break;
            case "tick":
                host.tapWidget(Integer.parseInt(w[1]), Integer.parseInt(w[2]), true);
                break;
            case "notification":
                host.tapNotification(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : -1);
                break;
            case "grant":
                host.grant(rest.split("\\s+"));
                break;
            case "answer":
                // Anything but "deny" grants the pending request.
                if (!host.answer(!rest.equals("deny"))) System.out.println("  no permission request is pending");
                break;
            case "location":
                host.location(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                break;
            case "insert":
                // The JSON values are the third part, which may contain spaces since the split
                // stops at three words.
                System.out.println("  inserted " + host.insert(w[1], new JSONObject(w[2])));
                break;
            default:
                throw new IllegalArgumentException("unknown step");
        }
    }
}
