package app.syralix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FillServerTest {

    /** A Wi-Fi network whose link address is 0.0.0.0: the server listens on all local addresses. */
    private static void wifi(Context c) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = ShadowNetwork.newInstance(42);
        shadowOf(cm).addNetwork(n, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(n, caps);
        LinkProperties lp = new LinkProperties();
        // The returned URL takes its host from this link address, which the first test checks.
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName("0.0.0.0"), 24));
        shadowOf(cm).setLinkProperties(n, lp);
    }

    private static URI start(FillServer f, String type) throws Exception {
        wifi(RuntimeEnvironment.getApplication());
        return URI.create(f.start(type));
    }

    /** One request to 127.0.0.1 on the server's port; the whole answer. */
    private static String http(int port, String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A five-second read timeout makes a server that never closes fail the test instead of
            // hanging it.
            s.setSoTimeout(5000);
            return send(s, request);
        }
    }

    private static String send(Socket s, String request) throws Exception {
        s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        // readAllBytes reads until the server closes the connection, so the result is one whole
        // response.
        return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String post(String path, String body) {
        // Content-Length counts UTF-8 bytes, not characters.
        return "POST " + path + " HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: "
            + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    @Test
    public void formFilledOnAnotherDeviceReachesThePage() throws Exception {
        MainActivity a = Host.launch();
        MainActivity.Bridge b = Host.bridge(a);
        // Without a Wi-Fi network, fillStart returns null.
        assertNull(b.fillStart("xtream"));
        wifi(a);
        URI u = URI.create(b.fillStart("xtream"));
        assertEquals("0.0.0.0", u.getHost());
        // early is connected before the form is fetched and used only at the end; once a form has
        // been submitted, a request on it must get 404.
        try (Socket early = new Socket("127.0.0.1", u.getPort())) {
            String page = http(u.getPort(), "GET " + u.getPath() + " HTTP/1.1\r\nHost: tv\r\n\r\n");
            assertTrue(page, page.startsWith("HTTP/1.1 200") && page.contains("TYPE='xtream'"));
            String ok = http(u.getPort(), post(u.getPath(),
                "{\"name\":\" Thuis \",\"server\":\"http://tv.example:8080\",\"user\":\"u\",\"pass\":\"p\",\"evil\":\"x\"}"));
            assertTrue(ok, ok.startsWith("HTTP/1.1 200") && ok.endsWith("\r\n\r\nok"));

            // send posts evaluateJavascript to the main looper, so the looper is drained before
            // the last script is read.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(Host.web(a)).getLastEvaluatedJavascript();
            assertTrue(js, js.startsWith("onNative(\"fill\","));
            // substring(16) skips onNative("fill", and the trailing ) is cut; wrapping the rest in
            // [] lets JSONArray unquote the string argument.
            JSONObject got = new JSONObject(new JSONArray("[" + js.substring(16, js.length() - 1) + "]").getString(0));
            // Only the four form fields are passed on.
            assertEquals(4, got.length());
            assertEquals("Thuis", got.getString("name"));
            assertEquals("http://tv.example:8080", got.getString("server"));
            assertFalse(got.has("evil"));

            assertTrue(send(early, "GET " + u.getPath() + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        }
        b.fillStop();
    }

    @Test
    public void oversizedMissingOrInvalidBodiesAreRefused() throws Exception {
        // The callback fails the test, so no refused body may reach the page.
        FillServer f = new FillServer(RuntimeEnvironment.getApplication(), json -> fail(json));
        URI u = start(f, "m3u");
        int port = u.getPort();
        String p = u.getPath();
        assertTrue(http(port, "GET " + p + " HTTP/1.1\r\n\r\n").contains("TYPE='m3u'"));
        // A declared length of 16385 is refused with 413, and so is a POST without Content-Length.
        assertTrue(http(port, "POST " + p + " HTTP/1.1\r\nContent-Length: 16385\r\n\r\n").startsWith("HTTP/1.1 413"));
        assertTrue(http(port, "POST " + p + " HTTP/1.1\r\n\r\n{}").startsWith("HTTP/1.1 413"));
        // Malformed JSON gives 400, and so does well-formed JSON whose name is blank and whose url
        // is not a string.
        assertTrue(http(port, post(p, "{name:")).startsWith("HTTP/1.1 400"));
        assertTrue(http(port, post(p, "{\"other\":\"x\",\"name\":\"  \",\"url\":7}")).startsWith("HTTP/1.1 400"));
        f.stop();
    }

    @Test
    public void twentyFirstWrongPathStopsTheServer() throws Exception {
        FillServer f = new FillServer(RuntimeEnvironment.getApplication(), json -> fail(json));
        URI u = start(f, "xtream");
        // Each of the 21 wrong-path requests still gets 404; after them the server must have
        // stopped.
        for (int i = 0; i < 21; i++)
            assertTrue(http(u.getPort(), "GET /wrong HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        // A refused connect or a reset both count as stopped, hence the SocketException catch.
        try {
            http(u.getPort(), "GET " + u.getPath() + " HTTP/1.1\r\n\r\n");
            fail("server still listening");
        } catch (SocketException stopped) {} // refused, or reset once the socket closes
    }
}
