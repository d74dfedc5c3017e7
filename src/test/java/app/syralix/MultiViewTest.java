/*
 * Robolectric tests of the multi-view tiles driven from the page. A local server serves a short
 * WAV file and answers 404 for every other path, and the Page shadow records every script the
 * activity evaluates, so short-lived tile events are not missed. The first test opens two tiles,
 * plays one good and one missing stream, and waits for the playing and error events. It then
 * switches audio to tile 1, checks that both players are rebuilt on the same URLs, and closes the
 * tiles with Back. The second test checks the tile-count limits and the pixel layout.
 */
package app.syralix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MultiViewTest {

    /** One second of 16-bit mono PCM at 8 kHz. */
    private static byte[] wav() {
        // 8000 samples of 2 bytes give 16000 data bytes, one second.
        int n = 16000;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte WAV header: PCM format 1, one channel, 8000 Hz, byte rate 16000, block
        // align 2, 16 bits per sample.
        h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(h.array());
        o.writeBytes(Host.bytes(n));
        return o.toByteArray();
    }

    /** Keeps every script sent to the page, as a tile can end right after it starts playing. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static and never cleared, so it collects every script of the test run.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String js, ValueCallback<String> callback) {
            sent.add(js);
            // Calling super keeps getLastEvaluatedJavascript working for last().
            super.evaluateJavascript(js, callback);
        }
    }

    /** An event the page got, as "tile kind text". */
    private static String event(String js) throws Exception {
        if (js == null || !js.startsWith("onNative(\"multi\",")) return null;
        // substring(17) skips onNative("multi", and the trailing ) is cut, leaving the quoted
        // event JSON with tile, kind and text.
        JSONObject e = new JSONObject(new JSONArray("[" + js.substring(17, js.length() - 1) + "]").getString(0));
        return e.getInt("tile") + " " + e.getString("kind") + " " + e.getString("text");
    }

    private static String last(MainActivity a) throws Exception {
        return event(shadowOf(Host.web(a)).getLastEvaluatedJavascript());
    }

    /**
     * Tile i is child i + 1, because the WebView is child 0.
     */
    private static PlayerView tile(MainActivity a, int i) { return (PlayerView) Host.root(a).getChildAt(i + 1); }

    @Test
    @Config(shadows = Page.class)
    public void tilesPlayFromThePageAndBackClosesThem() throws Exception {
        byte[] wav = wav();
        HttpServer s = Host.serve(x -> Host.send(x, x.getRequestURI().getPath().equals("/a.wav") ? 200 : 404,
            x.getRequestURI().getPath().equals("/a.wav") ? wav : new byte[0]));
        try {
            MainActivity a = Host.launch();
            MainActivity.Bridge b = Host.bridge(a);
            assertTrue(b.multiOpen(2));
            b.multiLayout("[[0,0,0.5,1],[0.5,0,0.5,1]]");
            // Two tiles plus the WebView.
            assertEquals(3, Host.root(a).getChildCount());
            String good = Host.base(s) + "/a.wav", bad = Host.base(s) + "/missing.ts";
            assertTrue(b.multiPlay(0, good));
            // The last script right after play is this tile's buffering event, read without
            // running the main looper.
            assertEquals("0 buffering 1", last(a));
            assertTrue(b.multiPlay(1, bad));
            assertEquals("1 buffering 1", last(a));

            Set<String> seen = new LinkedHashSet<>();
            // Up to 150 rounds of 20 ms real sleep plus 100 ms of main-looper time, until tile 0
            // reports playing and tile 1 reports the bad-HTTP-status error caused by the 404.
            for (int i = 0; i < 150 && !(seen.contains("0 playing ") && seen.contains("1 error ERROR_CODE_IO_BAD_HTTP_STATUS")); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                for (String js : Page.sent) seen.add(event(js));
            }
            assertTrue(seen.toString(), seen.contains("0 playing "));
            assertTrue(seen.toString(), seen.contains("1 error ERROR_CODE_IO_BAD_HTTP_STATUS"));

            // Players are kept from before the audio switch, to show that multiAudio replaces
            // them.
            Player p0 = tile(a, 0).getPlayer(), p1 = tile(a, 1).getPlayer();
            // Moving audio to tile 1 gives each tile a new player on the same URL, back in the
            // buffering state.
            b.multiAudio(1);
            for (int i = 0; i < 2; i++) {
                Player p = tile(a, i).getPlayer();
                assertNotSame(i == 0 ? p0 : p1, p);
                assertEquals(i == 0 ? good : bad, p.getCurrentMediaItem().localConfiguration.uri.toString());
                assertEquals(Player.STATE_BUFFERING, p.getPlaybackState());
            }

            // A full down and up pair, so the activity's back handling runs; the tiles close and
            // the activity keeps running.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(1, Host.root(a).getChildCount());
            assertSame(Host.web(a), Host.root(a).getChildAt(0));
            assertFalse(a.isFinishing());
        } finally { s.stop(0); }
    }

    @Test
    public void tileCountIsKeptToOneToFourAndLayoutInsetsThreePixels() throws Exception {
        MainActivity a = Host.launch();
        MainActivity.Bridge b = Host.bridge(a);
        FrameLayout root = Host.root(a);
        // 0 is raised to one tile and 9 lowered to four, so root has 2 and then 5 children.
        b.multiOpen(0);
        assertEquals(2, root.getChildCount());
        b.multiOpen(9);
        assertEquals(5, root.getChildCount());
        int w = root.getWidth(), h = root.getHeight();
        assertTrue(w > 0 && h > 0);
        // Each entry is x, y, width and height as fractions of the root size.
        b.multiLayout("[[0,0,0.5,0.5],[0.5,0,0.5,0.5],[0,0.5,0.5,0.5],[0.5,0.5,0.5,0.5]]");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tile(a, 3).getLayoutParams();
        // Each tile is inset 3 px on every side: its size is the rounded share minus 6 and its
        // margin the rounded offset plus 3. With a root 320 wide, the fourth tile is 154 wide with
        // a left margin of 163.
        assertEquals(Math.round(0.5 * w) - 6, lp.width);
        assertEquals(Math.round(0.5 * h) - 6, lp.height);
        assertEquals(Math.round(0.5 * w) + 3, lp.leftMargin);
        assertEquals(Math.round(0.5 * h) + 3, lp.topMargin);
        b.multiClose();
        assertEquals(1, root.getChildCount());
    }
}
