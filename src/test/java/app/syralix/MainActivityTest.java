/*
 * Robolectric tests of the licence as the page sees it. A fresh install shows a seven-day trial
 * and a device code, and tokens that are not signed by the licence key are refused. Once the trial
 * has run out, every media call on the bridge returns false and starts nothing. Two more tests
 * cover the LicenseCore code helpers and check that a clock set back does not lengthen the trial.
 */
package app.syralix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void startShowsTrialRefusesForgedTokensAndGatesMediaWhenExpired() throws Exception {
        MainActivity a = Host.launch();
        assertEquals("file:///android_asset/index.html", shadowOf(Host.web(a)).getLastLoadedUrl());
        MainActivity.Bridge b = Host.bridge(a);

        JSONObject s = new JSONObject(b.status());
        assertFalse(s.getBoolean("licensed"));
        assertEquals(7, s.getInt("days"));
        String code = s.getString("code");
        // The code is three groups of four uppercase letters or digits.
        assertTrue(code, code.matches("[0-9A-Z]{4}-[0-9A-Z]{4}-[0-9A-Z]{4}"));
        assertTrue(LicenseCore.codeOk(LicenseCore.normalize(code)));
        assertFalse(b.castAvailable());

        // Well-formed and bound to this device, but not signed by the licence key.
        String payload = b64(("TVL1|" + LicenseCore.normalize(code) + "|" + System.currentTimeMillis() / 1000)
            .getBytes(StandardCharsets.US_ASCII));
        // The token has the expected parts but a 64-byte signature that the licence key never
        // made, so activate must refuse it; the same shape with TVR1 is tried on revoke.
        String forged = "TVL1." + payload + ".x." + b64(new byte[64]);
        assertFalse(b.activate(forged));
        assertFalse(b.revoke(forged.replace("TVL1", "TVR1")));
        // Nothing was stored: token is empty and prefs has no token key.
        assertEquals("", b.token());
        assertNull(a.getSharedPreferences("lic", Context.MODE_PRIVATE).getString("token", null));

        // Moving start back eight days ends the seven-day trial.
        a.getSharedPreferences("lic", Context.MODE_PRIVATE).edit()
            .putLong("start", System.currentTimeMillis() - 8 * DAY).commit();
        assertEquals(0, new JSONObject(b.status()).getInt("days"));
        assertFalse(b.download("x", "http://127.0.0.1:9/x", "mp4", "x", "{}", ""));
        assertFalse(b.record("x", "http://127.0.0.1:9/x", "x", 0, DAY, false, ""));
        assertFalse(b.multiOpen(2));
        assertFalse(b.multiPlay(0, "http://127.0.0.1:9/x"));
        assertEquals("[]", b.downloads());
        assertEquals("[]", b.recordings());
        // No service was started and root holds only the WebView, so each check returned before
        // any work was posted.
        assertNull(shadowOf(a).getNextStartedService());
        assertEquals(1, Host.root(a).getChildCount());
    }

    @Test
    public void deviceCodeCheckCharacterAndNormalize() throws Exception {
        String code = LicenseCore.deviceCode("abc");
        assertEquals(code, LicenseCore.deviceCode("abc"));
        assertTrue(LicenseCore.codeOk(code));
        // Changing the last of the 12 characters, the check character, must make codeOk fail, and
        // so must dropping it.
        char last = code.charAt(11);
        assertFalse(LicenseCore.codeOk(code.substring(0, 11) + (last == '0' ? '1' : '0')));
        assertFalse(LicenseCore.codeOk(code.substring(0, 11)));
        assertEquals("A0011U", LicenseCore.normalize("a0-oIl u"));
        assertTrue(LicenseCore.codeOk(LicenseCore.normalize(LicenseCore.group(code).toLowerCase())));
    }

    @Test
    public void clockSetBackDoesNotExtendTrial() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        c.getSharedPreferences("lic", Context.MODE_PRIVATE).edit()
            .putLong("start", now - 3 * DAY).putLong("seen", now + 2 * DAY).commit();
        License l = new License(c);
        assertEquals(2, new JSONObject(l.statusJson()).getInt("days"));
        assertTrue(l.allowed());
        // Seen five days ahead makes 3 + 5 = 8 days used, past the trial, and the same License
        // object now refuses, so allowed reads the stored values on each call.
        c.getSharedPreferences("lic", Context.MODE_PRIVATE).edit().putLong("seen", now + 5 * DAY).commit();
        assertFalse(l.allowed());
    }
}
