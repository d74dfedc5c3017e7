package app.syralix;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;

/** Test helpers: MainActivity started as Android starts it, its bridge, and HTTP on 127.0.0.1. */
final class Host {
    private Host() {}

    /** A new process: Downloads and Recorder load their lists again, as after an app start. */
    static MainActivity launch() throws Exception {
        for (Class<?> c : new Class<?>[] {Downloads.class, Recorder.class}) {
            // items is private and static; setting it to null makes the next init load from prefs
            // again, as in a fresh process.
            Field f = c.getDeclaredField("items");
            f.setAccessible(true);
            f.set(null, null);
        }
        // setup() runs create, start and resume, so onCreate has already built the page and the
        // bridge.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static FrameLayout root(MainActivity a) {
        // android.R.id.content holds what setContentView added; its first child is MainActivity's
        // root FrameLayout.
        return (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity a) { return (WebView) root(a).getChildAt(0); }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("App");
    }

    /** A server on 127.0.0.1; the handler answers every path. Returns its base URL. */
    static HttpServer serve(HttpHandler h) throws Exception {
        // Port 0 lets the system pick a free port; 8 is the connection backlog.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
        s.createContext("/", h);
        s.setExecutor(Executors.newCachedThreadPool()); // a live stream keeps its thread
        s.start();
        return s;
    }

    static String base(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort(); }

    static void send(HttpExchange x, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange there is no body, which the 302 redirect and the 404
        // answers use.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + i / 251);
        return b;
    }
}
