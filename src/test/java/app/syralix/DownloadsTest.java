/*
 * Robolectric tests that drive downloads through the page bridge against a local HTTP server, then
 * check the stored list and the files. serve installs a handler before each test and stop shuts it
 * afterwards. run starts the DownloadService the bridge requested and polls until nothing is
 * pending or running. The tests cover two downloads with removal; a resume by Range, a server that
 * ignores Range, and a relative redirect; and how reloaded entries with missing files are reported
 * and restarted.
 */
package app.syralix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * A and B differ in length, so each file can be told apart, and a wrong Range offset shows up
     * as a byte mismatch.
     */
    private static final byte[] A = Host.bytes(300_000), B = Host.bytes(70_000);
    /**
     * Static and thread-safe because server threads append to it while the test reads it; it
     * records every Range header received.
     */
    private static final List<String> ranges = new CopyOnWriteArrayList<>();

    private HttpServer s;

    /** /a and /b whole or from a Range (206); /plain ignores Range (200); /go/r redirects to ../a. */
    @Before
    public void serve() throws Exception {
        s = Host.serve(x -> {
            String p = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
            byte[] body = p.equals("/b") ? B : A;
            // The redirect is answered before the Range check, so /go/r never appears in ranges,
            // and the relative ../a resolves against /go/r to /a.
            if (p.equals("/go/r")) { x.getResponseHeaders().set("Location", "../a"); Host.send(x, 302, new byte[0]); return; }
            if (range != null) ranges.add(p + " " + range);
            if (range != null && !p.equals("/plain")) {
                // All non-digits are stripped, so bytes=100000- gives 100000; this parsing only
                // handles an open-ended range.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                // For bytes=100000- on A this sends Content-Range bytes 100000-299999/300000 and
                // the remaining 200000 bytes.
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                Host.send(x, 206, Arrays.copyOfRange(body, from, body.length));
            } else Host.send(x, 200, body);
        });
    }

    /** Runs the service the code started until no download is open; returns the list. */
    private static JSONArray run(MainActivity a, MainActivity.Bridge b) throws Exception {
        // The bridge only asks Android to start the service. Robolectric records that request, and
        // the test checks it and then creates and starts the service itself.
        Intent i = shadowOf(a).getNextStartedService();
        assertEquals(DownloadService.class.getName(), i.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1);
        for (int t = 0; t < 300; t++) {
            Thread.sleep(100);
            // Waits while the JSON still holds a status ending in ing (pending or running) or the
            // service flag is still set, for at most 300 × 100 ms = 30 s.
            if (!b.downloads().contains("ing\"") && !DownloadService.running) break; // pending, running
        }
        return new JSONArray(b.downloads());
    }

    private static JSONObject item(JSONArray l, String id) throws Exception {
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getString("id").equals(id)) return l.getJSONObject(i);
        return null;
    }

    @After
    public void stop() { s.stop(0); }

    @Test
    public void downloadsFromThePageCompleteAndRemove() throws Exception {
        MainActivity a = Host.launch();
        MainActivity.Bridge b = Host.bridge(a);
        assertTrue(b.download("a", Host.base(s) + "/a", "mp4", "Film A", "{\"title\":\"Film A\"}", "UA"));
        assertTrue(b.download("b", Host.base(s) + "/b", "mkv", "Film B", "", ""));
        JSONArray l = run(a, b);
        assertEquals(2, l.length());
        JSONObject ja = item(l, "a"), jb = item(l, "b");
        assertEquals("done", ja.getString("status"));
        assertEquals("done", jb.getString("status"));
        // total must equal the full length of A.
        assertEquals(A.length, ja.getLong("total"));
        assertEquals("Film A", ja.getJSONObject("meta").getString("title"));
        File fa = new File(ja.getString("file").substring(7)), fb = new File(jb.getString("file").substring(7));
        assertTrue(ja.getString("file").startsWith("file://") && fb.getName().equals("b.mkv"));
        assertArrayEquals(A, Files.readAllBytes(fa.toPath()));
        assertArrayEquals(B, Files.readAllBytes(fb.toPath()));

        b.removeDownload("a");
        // Removing a finished download deletes its file and only its own list entry.
        assertFalse(fa.exists());
        assertNull(item(new JSONArray(b.downloads()), "a"));
        assertNotNull(item(new JSONArray(b.downloads()), "b"));
    }

    @Test
    public void resumesByRangeRestartsOn200AndFollowsRelativeRedirect() throws Exception {
        MainActivity a = Host.launch();
        File dir = Downloads.dir(a);
        // Both .part files hold the first 100000 bytes of A, so a correct resume asks for
        // bytes=100000-.
        for (String n : new String[] {"r1.mp4.part", "r2.mp4.part"})
            try (FileOutputStream o = new FileOutputStream(new File(dir, n))) { o.write(A, 0, 100_000); }
        MainActivity.Bridge b = Host.bridge(a);
        b.download("r1", Host.base(s) + "/a", "mp4", "r1", "", "");
        b.download("r2", Host.base(s) + "/plain", "mp4", "r2", "", "");
        b.download("r3", Host.base(s) + "/go/r", "mp4", "r3", "", "");
        JSONArray l = run(a, b);
        // Only r1 and r2 had partial files, so exactly these two Range requests were sent, and r3
        // started from zero after the redirect. /plain answered 200 with the whole body, so the
        // partial bytes had to be replaced, not appended, for the file comparison below to pass.
        assertEquals(Arrays.asList("/a bytes=100000-", "/plain bytes=100000-"), ranges);
        for (String id : new String[] {"r1", "r2", "r3"}) {
            JSONObject j = item(l, id);
            assertEquals(id, "done", j.getString("status"));
            assertEquals(id, A.length, j.getLong("total"));
            assertArrayEquals(id, A, Files.readAllBytes(new File(dir, id + ".mp4").toPath()));
        }
    }

    @Test
    public void doneWithoutFileListsFailedAndRestartsLikeFailed() throws Exception {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        String gone = new File(c.getFilesDir(), "gone.mp4").getAbsolutePath();
        File kept = new File(c.getFilesDir(), "kept.mp4");
        kept.createNewFile();
        // Writes the stored list directly, as an earlier run would have left it: d is done but its
        // file is missing, k is done with an existing file, and f failed.
        c.getSharedPreferences("dl2", Context.MODE_PRIVATE).edit().putString("list", "["
            + "{\"id\":\"d\",\"url\":\"u\",\"status\":\"done\",\"file\":\"" + gone + "\"},"
            + "{\"id\":\"k\",\"url\":\"u\",\"status\":\"done\",\"file\":\"" + kept + "\"},"
            + "{\"id\":\"f\",\"url\":\"old\",\"status\":\"failed\",\"file\":\"" + gone + "\"}]").commit();
        MainActivity a = Host.launch();
        MainActivity.Bridge b = Host.bridge(a);
        // On load, a done entry whose file is gone is listed as failed.
        assertEquals("failed", item(new JSONArray(b.downloads()), "d").getString("status"));

        // Requesting the same ids again leaves a done entry that still has its file untouched,
        // while d and f restart as pending with the new URL.
        for (String id : new String[] {"d", "k", "f"}) b.download(id, "http://127.0.0.1:9/new", "mp4", id, "", "");
        // Reads prefs directly, so the check is on what was saved, not on the in-memory list.
        JSONArray stored = new JSONArray(c.getSharedPreferences("dl2", Context.MODE_PRIVATE).getString("list", ""));
        assertEquals("done", item(stored, "k").getString("status"));
        assertEquals("u", item(stored, "k").getString("url"));
        for (String id : new String[] {"d", "f"}) {
            assertEquals(id, "pending", item(stored, id).getString("status"));
            assertEquals(id, "http://127.0.0.1:9/new", item(stored, id).getString("url"));
        }
    }
}
