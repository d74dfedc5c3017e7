/*
 * Hosts a full-screen WebView page loaded from the app assets and gives its JavaScript the native
 * features under the name App. onCreate builds a FrameLayout with the WebView as its first child.
 * It then creates License, FillServer, MultiView and Caster, and hands each a callback that routes
 * its events back to the page through send. Page calls arrive on Bridge, which checks the licence
 * before starting downloads, recordings or multi-view playback, and moves view work onto the UI
 * thread. Back and destroy close multi-view first; destroy then stops the fill server and releases
 * the caster.
 */
package app.syralix;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** Start: WebView-pagina uit de assets boven een root-FrameLayout, met de brug "App" naar de native klassen. */
public class MainActivity extends Activity {

    private WebView web;
    private License lic;
    private FillServer fill;
    private MultiView multi;
    private Caster caster;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs on every start, before any page call, so the alarm for the next stored recording is
        // set again; schedule loads the stored list itself on first use.
        Recorder.schedule(this); // opname-alarm opnieuw zetten bij elke start
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        // The WebView must stay the first child: MultiView adds its tiles after it, and the tests
        // reach the page through child 0.
        root.addView(web, new FrameLayout.LayoutParams( // kind 0; MultiView-tegels vanaf 1
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        WebView.setWebContentsDebuggingEnabled(BuildConfig.WEB_DEBUG);
        web.getSettings().setJavaScriptEnabled(true);
        lic = new License(this);
        fill = new FillServer(this, json -> send("fill", json));
        multi = new MultiView(this, root, (tile, kind, text) -> {
            // A JSON error is dropped here, so building the tile event never throws back into
            // MultiView's listener.
            try { send("multi", new JSONObject().put("tile", tile).put("kind", kind).put("text", text).toString()); }
            catch (Exception ignored) {}
        });
        caster = new Caster(this, this::send);
        // Must come before loadUrl, because an added interface only appears in pages loaded after
        // the call.
        web.addJavascriptInterface(new Bridge(), "App");
        web.loadUrl("file:///android_asset/index.html");
    }

    /** Native gebeurtenis naar de pagina: onNative(type, json). */
    void send(String type, String json) {
        // Both values are quoted as JavaScript string literals, so the page receives the JSON as a
        // string to parse. For example, send("fill", "{\"a\":1}") evaluates
        // onNative("fill","{\"a\":1}").
        String js = "onNative(" + JSONObject.quote(type) + "," + JSONObject.quote(json) + ")";
        // send may be called from any thread, but WebView methods must run on the UI thread, so
        // the call is posted there.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    @Override
    public void onBackPressed() {
        // While tiles are open, Back only closes them and the activity and its page stay alive;
        // only otherwise does the default handling finish the activity.
        if (multi.isOpen()) multi.close();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Tiles are closed before super.onDestroy, while the activity is still alive, and the fill
        // server and caster are shut down in the same teardown.
        multi.close();
        fill.stop();
        caster.release();
        super.onDestroy();
    }

    /** De aanroepen van de pagina. Mediawerk (download, opname, multi-view open/play) alleen als License.allowed(). */
    final class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, not the UI thread. Plain
         * reads such as status and token go straight to their objects, while every MultiView call
         * is posted with runOnUiThread.
         */
        @JavascriptInterface public String status() { return lic.statusJson(); }
        @JavascriptInterface public boolean activate(String token) { return lic.activate(token); }
        @JavascriptInterface public boolean revoke(String token) { return lic.revoke(token); }
        @JavascriptInterface public String token() { return lic.token(); }
        @JavascriptInterface public boolean castAvailable() { return caster.available(); }

        @JavascriptInterface public boolean download(String id, String url, String ext, String title, String meta, String ua) {
            // When the licence check fails, false tells the page that nothing started, and
            // Downloads is not touched, so its list stays as it was.
            if (!lic.allowed()) return false;
            Downloads.start(MainActivity.this, id, url, ext, title, meta, ua);
            return true;
        }
        @JavascriptInterface public String downloads() { return Downloads.list(MainActivity.this); }
        @JavascriptInterface public void removeDownload(String id) { Downloads.remove(MainActivity.this, id); }

        @JavascriptInterface public boolean record(String id, String url, String title, long from, long until, boolean cu, String ua) {
            if (!lic.allowed()) return false;
            Recorder.add(MainActivity.this, id, url, title, from, until, cu, ua);
            return true;
        }
        @JavascriptInterface public String recordings() { return Recorder.list(MainActivity.this); }
        @JavascriptInterface public void removeRecording(String id) { Recorder.remove(MainActivity.this, id); }

        /**
         * Returns the URL to show to the other device, or null when no Wi-Fi network is up, as
         * FillServerTest expects.
         */
        @JavascriptInterface public String fillStart(String type) { return fill.start(type); }
        @JavascriptInterface public void fillStop() { fill.stop(); }

        @JavascriptInterface public boolean multiOpen(int n) {
            if (!lic.allowed()) return false;
            // Returns true as soon as the open is posted; the tiles appear only once the UI thread
            // runs it.
            runOnUiThread(() -> multi.open(n));
            return true;
        }
        /**
         * Layout, stop, audio and close have no licence check, so the page can still rearrange or
         * shut tiles after the licence lapses.
         */
        @JavascriptInterface public void multiLayout(String json) { runOnUiThread(() -> multi.layout(json)); }
        @JavascriptInterface public boolean multiPlay(int tile, String url) {
            if (!lic.allowed()) return false;
            runOnUiThread(() -> multi.play(tile, url));
            return true;
        }
        @JavascriptInterface public void multiStop(int tile) { runOnUiThread(() -> multi.stop(tile)); }
        @JavascriptInterface public void multiAudio(int tile) { runOnUiThread(() -> multi.audio(tile)); }
        @JavascriptInterface public void multiClose() { runOnUiThread(() -> multi.close()); }
    }
}
