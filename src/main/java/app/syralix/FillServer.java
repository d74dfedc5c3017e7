/*
 * Serves a short-lived web form on the local network so that another device can send field values
 * to the app. start picks an IPv4 address on a non-VPN Wi-Fi or Ethernet network, binds a
 * listening socket there and returns a URL containing a random path token. A daemon accept loop
 * gives each connection its own thread. serve checks the token, answers GET with the asset page,
 * and passes a filtered POST body to the listener. socket, token, type and bad are shared under
 * the instance lock, and stopIfCurrent keeps an older loop from shutting down a newer server.
 */
package app.syralix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Kleine lokale webserver die een invulformulier (asset "fill.html") aanbiedt, zodat de
 * velden op een ander apparaat in het LAN kunnen worden ingevuld en naar de app gestuurd.
 *
 * Veiligheid: de server bindt op het LAN-adres (niet 0.0.0.0). Alle HTML en JS komt uit
 * een asset; de enige dynamische invoeging is het claimtype, beperkt tot "xtream" of "m3u".
 * Elk antwoord draagt een strikte CSP. Het pad is een geheim willekeurig token
 * (tijdconstante vergelijking). Te veel foutieve paden stoppen de server, net als een
 * geldige inzending of het verlopen van de levensduur.
 */
class FillServer {

    interface Listener { void onFill(String json); }

    /**
     * Only these keys can appear in the JSON given to the listener; sanitize drops every other key
     * in the posted object.
     */
    private static final String[] KEYS = {"name","server","user","pass","url","epgUrl"};
    /**
     * MAX_HEAD limits request-head bytes and answers 431 beyond it, MAX_BODY limits Content-Length
     * and answers 413 beyond it, and MAX_VALUE limits each trimmed field.
     */
    private static final int MAX_VALUE = 4000, MAX_HEAD = 8192, MAX_BODY = 16384;
    /**
     * Ten minutes, which is 600,000 ms. The accept loop checks this against deadline between
     * accepts.
     */
    private static final long LIFETIME_MS = 10 * 60 * 1000;
    private static final int MAX_BAD = 20;
    /**
     * 31 symbols, leaving out i, l, o, 0 and 1.
     */
    private static final char[] ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789".toCharArray();

    private final Context ctx;
    private final Listener listener;
    private ServerSocket socket;
    private String token, type;
    private long deadline;
    /**
     * Counts wrong-path requests since the last start. It is reset only by start.
     */
    private int bad;

    /**
     * The application context is kept, so the server never holds a reference to a shorter-lived
     * context.
     */
    FillServer(Context c, Listener l) { ctx = c.getApplicationContext(); listener = l; }

    /**
     * Returns null when no LAN address is found or binding fails. Calling it again closes the
     * previous socket first, which also ends that socket's accept loop.
     */
    synchronized String start(String claimType) {
        stop();
        InetAddress lan = lanAddress();
        if (lan == null) return null;
        try {
            // Port 0 lets the system choose a free port, the backlog is 8, and the socket listens
            // only on the chosen LAN address.
            ServerSocket s = new ServerSocket(0, 8, lan);
            // The 5 s accept timeout wakes the loop regularly, so the deadline is enforced even
            // when no client connects.
            s.setSoTimeout(5000);
            socket = s; token = randomToken();
            // Any value other than "xtream" becomes "m3u", so page() only ever inserts one of
            // these two fixed words.
            type = "xtream".equals(claimType) ? "xtream" : "m3u";
            deadline = System.currentTimeMillis() + LIFETIME_MS;
            bad = 0;
            Thread t = new Thread(() -> acceptLoop(s), "NovaFillServer");
            t.setDaemon(true); t.start();
            return "http://" + lan.getHostAddress() + ":" + s.getLocalPort() + "/" + token;
        } catch (Exception e) {
            stop(); return null;
        }
    }

    /**
     * Clearing token makes requests still running on the old socket fail the path check in serve.
     */
    synchronized void stop() {
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null; token = null;
    }

    /**
     * Identity comparison means a thread belonging to a replaced server cannot stop the server
     * that replaced it.
     */
    private synchronized void stopIfCurrent(ServerSocket s) {
        if (socket == s) stop();
    }

    private void acceptLoop(ServerSocket s) {
        while (!s.isClosed()) {
            if (System.currentTimeMillis() > deadline) { stopIfCurrent(s); return; }
            try {
                Socket c = s.accept();
                Thread t = new Thread(() -> serve(c, s), "NovaFillClient");
                t.setDaemon(true); t.start();
            } catch (SocketTimeoutException ignored) {
                // laat deadline bepalen
            } catch (Exception e) {
                // Any other failure ends the loop. This includes accept on a socket closed by
                // stop.
                return;
            }
        }
    }

    private void serve(Socket c, ServerSocket s) {
        try (Socket conn = c) {
            conn.setSoTimeout(10000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int crlf = 0, b;
            while ((b = in.read()) >= 0) {
                head.write(b);
                if (head.size() > MAX_HEAD) { reply(conn, 431, "text/plain", ""); return; }
                // crlf counts the progress of the "\r\n\r\n" sequence: \r \n \r \n gives 1, 2, 3,
                // 4 and the loop breaks. A stray \r restarts the count at 1, and any other byte
                // resets it to 0.
                if (b == '\r' && crlf % 2 == 0 || b == '\n' && crlf % 2 == 1) crlf++;
                else if (b == '\r') crlf = 1;
                else crlf = 0;
                if (crlf == 4) break;
            }
            // ISO-8859-1 maps each byte to exactly one char, so arbitrary header bytes cannot make
            // decoding fail.
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length < 2) { reply(conn, 400, "text/plain", ""); return; }
            String method = first[0], path = first[1];
            String expected = null;
            // expected stays null once this socket is stopped or replaced, so every later request
            // gets 404.
            synchronized (this) { if (socket == s && token != null) expected = "/" + token; }
            if (expected == null || !constantEquals(path, expected)) {
                boolean stop = false;
                // With MAX_BAD at 20, the 21st wrong path stops the server, after the 404 has been
                // sent.
                synchronized (this) { bad++; stop = bad > MAX_BAD; }
                reply(conn, 404, "text/plain", "Niet gevonden");
                if (stop) stopIfCurrent(s);
                return;
            }
            if ("GET".equals(method)) { reply(conn, 200, "text/html; charset=utf-8", page()); return; }
            if (!"POST".equals(method)) { reply(conn, 405, "text/plain", ""); return; }

            int length = -1;
            // The header name is matched case-insensitively, and the last parsable value wins. A
            // missing or unparsable header leaves -1, which is answered with 413.
            for (int i = 1; i < lines.length; i++)
                if (lines[i].regionMatches(true, 0, "Content-Length:", 0, 15))
                    try { length = Integer.parseInt(lines[i].substring(15).trim()); } catch (NumberFormatException ignored) {}
            if (length < 0 || length > MAX_BODY) { reply(conn, 413, "text/plain", ""); return; }
            byte[] body = new byte[length];
            int got = 0, n;
            while (got < length && (n = in.read(body, got, length - got)) > 0) got += n;
            if (got < length) { reply(conn, 400, "text/plain", ""); return; }
            String json = sanitize(new String(body, StandardCharsets.UTF_8));
            if (json == null) { reply(conn, 400, "text/plain", "Ongeldige invoer"); return; }
            // The reply is sent first, then the server is stopped, and only then is the listener
            // called on this client thread. Requests arriving after the stop fail the path check.
            reply(conn, 200, "text/plain", "ok");
            stopIfCurrent(s);
            listener.onFill(json);
        } catch (Exception ignored) {
        }
    }

    /** Houdt alleen bekende, tekstsoort-invoer over, getrimd en begrensd. */
    private static String sanitize(String raw) {
        try {
            // A body that is not a JSON object throws here, and sanitize returns null.
            JSONObject in = new JSONObject(raw), out = new JSONObject();
            for (String k : KEYS) {
                Object v = in.opt(k);
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    // One overlong value rejects the whole submission, while empty values are
                    // skipped. Example: {"name":"  A ","x":1} becomes {"name":"A"}, and an object
                    // with nothing left gives null.
                    if (s.length() > MAX_VALUE) return null;
                    if (!s.isEmpty()) out.put(k, s);
                }
            }
            return out.length() == 0 ? null : out.toString();
        } catch (Exception ignored) { return null; }
    }

    /** De enige dynamische invoeging is PUBLIEK en op een vaste allowlist. */
    private String page() throws Exception {
        // The asset is read on every GET, and __TYPE__ is replaced with the type set by start.
        try (InputStream in = ctx.getAssets().open("fill.html")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            String t;
            synchronized (this) { t = type; }
            return buf.toString("UTF-8").replace("__TYPE__", t);
        }
    }

    private static void reply(Socket s, int code, String ctype, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length is the UTF-8 byte count of the body. Every status other than 200 is
        // labelled "Error", and Connection: close matches the one-request-per-socket handling.
        String head = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : "Error") + "\r\n"
            + "Content-Type: " + ctype + "\r\nContent-Length: " + b.length + "\r\n"
            + "Cache-Control: no-store\r\nReferrer-Policy: no-referrer\r\n"
            + "X-Content-Type-Options: nosniff\r\n"
            + "Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; "
            + "script-src 'unsafe-inline'; connect-src 'self'; form-action 'none'; base-uri 'none'\r\n"
            + "Connection: close\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

    private static boolean constantEquals(String a, String b) {
        // Different lengths return at once; for equal lengths every char is XORed, so the time
        // taken does not depend on where the first difference lies.
        if (a.length() != b.length()) return false;
        int d = 0;
        for (int i = 0; i < a.length(); i++) d |= a.charAt(i) ^ b.charAt(i);
        return d == 0;
    }

    /** Willekeurig pad-token van 12 tekens (~59 bits). */
    private static String randomToken() {
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder(12);
        for (int i = 0; i < 12; i++) sb.append(ALPHABET[r.nextInt(ALPHABET.length)]);
        return sb.toString();
    }

    /** De LAN-uitgang van de telefoon, geen loopback of VPN. */
    private InetAddress lanAddress() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Returns the first non-loopback IPv4 address of the first network that passes the
            // filters, or null when none does or a lookup throws.
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
                LinkProperties lp = cm.getLinkProperties(net);
                if (lp == null) continue;
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress a = la.getAddress();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }
}
