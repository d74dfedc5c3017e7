/*
 * Robolectric tests that schedule recordings through the activity's bridge and check the alarms,
 * files, JSON list and notices that follow. Before each test a local HTTP server starts: /live
 * streams without end and /N returns N bytes. A test calls record, reads the alarm from the shadow
 * AlarmManager, and starts RecordService with that alarm's intent. It then polls the bridge's JSON
 * until nothing is scheduled or recording, and the server stops after each test.
 */
package app.syralix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Both are in milliseconds. An alarm is expected LEAD before a start, so a start at now + HOUR
     * gives a trigger at now + 3,540,000.
     */
    private static final long LEAD = 60_000, HOUR = 3_600_000;

    private HttpServer s;

    /** /live streams without end; /N sends N bytes and ends. */
    @Before
    public void serve() throws Exception {
        s = Host.serve(x -> {
            // The leading slash is dropped, so "/600000" yields 600000 bytes. Any other
            // non-numeric path throws NumberFormatException.
            String p = x.getRequestURI().getPath().substring(1);
            if (!p.equals("live")) { Host.send(x, 200, Host.bytes(Integer.parseInt(p))); return; }
            // A length of 0 tells HttpServer to use chunked encoding, so the body has no set end.
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) {
                // Writes 64 KiB every 50 ms. Only a failed write, once the client has gone, leaves
                // the loop.
                while (true) { o.write(Host.bytes(64 * 1024)); o.flush(); Thread.sleep(50); }
            } catch (Exception gone) { x.close(); }
        });
    }

    private static ShadowAlarmManager alarms(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    }

    /** Runs RecordService with the alarm's intent, as the alarm would. */
    private static void fireAlarm(MainActivity a) {
        // The service gets the PendingIntent's saved intent, so it sees the same extras the alarm
        // would deliver.
        Intent i = shadowOf(alarms(a).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(RecordService.class, i).create().startCommand(0, 1);
    }

    /** The list once no recording is scheduled or running. */
    private static JSONArray ended(MainActivity.Bridge b) throws Exception {
        // Polls at most 200 times, 100 ms apart (about 20 s), matching either quoted status
        // anywhere in the raw JSON. On timeout it returns the list anyway, so the assertions fail
        // rather than the test hanging.
        for (int t = 0; t < 200 && b.recordings().matches(".*\"(recording|scheduled)\".*"); t++)
            Thread.sleep(100);
        return new JSONArray(b.recordings());
    }

    @After
    public void stop() { s.stop(0); }

    @Test
    public void recordingFromThePageRecordsUntilItsEnd() throws Exception {
        MainActivity a = Host.launch();
        MainActivity.Bridge b = Host.bridge(a);
        long now = System.currentTimeMillis();
        assertTrue(b.record("n1", Host.base(s) + "/live", "Journaal", now, now + 3000, false, "UA"));
        // The start is now, so the trigger time is already past.
        assertEquals(now - LEAD, alarms(a).peekNextScheduledAlarm().triggerAtTime);
        File f = new File(Recorder.get("n1").file);

        fireAlarm(a);
        Thread.sleep(1000);
        long early = f.length();
        Thread.sleep(1000);
        // Two samples a second apart show the file still growing while the stream runs.
        assertTrue(early > 0 && f.length() > early);

        JSONObject r = ended(b).getJSONObject(0);
        assertEquals("done", r.getString("status"));
        assertEquals("file://" + f.getAbsolutePath(), r.getString("file"));
        assertEquals(f.length(), r.getLong("bytes"));
        // The server sends about 1.3 MB a second, so 512 KiB is roughly 0.4 s of data. Passing it
        // shows the recording covered well more than a moment.
        assertTrue(r.getLong("bytes") > 512 * 1024);
        // The status is set before the worker posts its notice, so wait for that too.
        boolean told = false;
        for (int t = 0; t < 50 && !told; t++) {
            if (t > 0) Thread.sleep(100);
            for (Notification n : shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                told |= "Opname klaar".equals(n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(told);

        b.removeRecording("n1");
        // Removing the entry also deletes its file.
        assertFalse(f.exists());
        assertEquals("[]", b.recordings());
    }

    @Test
    public void catchUpEndsWithTheStreamAndSmallRecordingFails() throws Exception {
        MainActivity a = Host.launch();
        MainActivity.Bridge b = Host.bridge(a);
        long now = System.currentTimeMillis();
        // Both start now, so one alarm serves them. Their ends are an hour away, so only the
        // stream's end stops them.
        b.record("big", Host.base(s) + "/600000", "big", now, now + HOUR, true, "");
        b.record("small", Host.base(s) + "/100000", "small", now, now + HOUR, true, "");
        fireAlarm(a);
        JSONArray l = ended(b);
        assertEquals("done", l.getJSONObject(0).getString("status"));
        // The whole 600000-byte body was kept.
        assertEquals(600000, l.getJSONObject(0).getLong("bytes"));
        assertEquals("failed", l.getJSONObject(1).getString("status"));
    }

    @Test
    public void alarmIsSetForTheNextRecordingAndCancelledWhenNoneIsLeft() throws Exception {
        MainActivity a = Host.launch();
        MainActivity.Bridge b = Host.bridge(a);
        long now = System.currentTimeMillis();
        // Port 9 is never fetched here. This window is already past, so it must not hold the
        // alarm.
        b.record("missed", "http://127.0.0.1:9/x", "missed", now - 2 * HOUR, now - HOUR, false, "");
        b.record("late", "http://127.0.0.1:9/x", "late", now + 2 * HOUR, now + 3 * HOUR, false, "");
        b.record("soon", "http://127.0.0.1:9/x", "soon", now + HOUR, now + 2 * HOUR, false, "");
        // Only one alarm exists, set for "soon", the earliest start, even though it was added
        // last.
        assertEquals(1, alarms(a).getScheduledAlarms().size());
        assertEquals(now + HOUR - LEAD, alarms(a).peekNextScheduledAlarm().triggerAtTime);
        b.removeRecording("soon");
        assertEquals(now + 2 * HOUR - LEAD, alarms(a).peekNextScheduledAlarm().triggerAtTime);
        b.removeRecording("late");
        // Only the past recording is left, so the alarm is cancelled.
        assertTrue(alarms(a).getScheduledAlarms().isEmpty());
    }
}
