/*
 * Runs tests against state the whole JVM shares. It clears the alarm manager's singleton by
 * reflection and shifts the default time zone so the real clock reads mid-afternoon. It also posts
 * announcements over HTTP to a local server and waits for the threads a step starts. The default
 * zone is JVM-wide, so the caller must restore the zone that useAfternoonZone returns.
 */
package com.brilabex.presensi;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

/** Shared steps of the tests: the JVM-wide alarm singleton and the presence server stand-in. */
final class TestSupport {
    private TestSupport() {}

    /** VoiceAlarmManager keeps one instance for the whole JVM; each test starts without one. */
    static void resetVoiceAlarmManager() throws Exception {
        // This throws NoSuchFieldException if the field is renamed, and set(null, null) works only
        // because the field is static.
        Field instance = VoiceAlarmManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * The receiver and the service read the real clock. This sets the default zone to one where it
     * is now 14:xx, outside every reminder window, and returns the zone to restore.
     */
    static TimeZone useAfternoonZone() {
        TimeZone previous = TimeZone.getDefault();
        // The offset is the number of hours from the current UTC hour to 14. At 03:xx UTC it is
        // 11, giving GMT+11, and at 20:xx UTC it is -6, giving GMT-6; whole-hour offsets leave the
        // minutes as they are.
        int offset = 14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        if (offset < -12) offset += 24;
        // %+d always writes the sign, so the ID reads like GMT+11 or GMT-6.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
        return previous;
    }

    static String baseUrl(HttpServer server) {
        // This reads the port the server actually bound, so a server started on port 0 works too.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Posts an announcement to the stand-in as the office would publish one. */
    static void announce(HttpServer server, String json) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(baseUrl(server) + "api/active-page-information").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A POST to this path answers 201, so any other status fails the test with that code in
        // the message.
        if (con.getResponseCode() != 201) throw new AssertionError("announce: " + con.getResponseCode());
        con.disconnect();
    }

    /** Runs the step and waits for the threads that it starts (the receiver's network check). */
    static void runAndJoinNewThreads(Runnable step) throws InterruptedException {
        // The snapshot is copied before the step runs, so threads that start and finish inside the
        // step are never seen.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        step.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads that are new since the snapshot and still carry the default Thread-N
            // name are joined, each for at most 20 seconds. One that runs longer is left running,
            // and the method returns without error.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
        }
    }
}
