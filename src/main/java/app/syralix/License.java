package app.syralix;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Licentie en proefperiode.
 *
 * Een token bestaat uit vier door punten gescheiden delen; het tweede deel is de
 * ondertekende payload "<doel>|<apparaatcode>|<tijdstip>" en het vierde de ruwe
 * ECDSA-handtekening (P-256 / SHA256withECDSA). De app bevat alleen de publieke
 * sleutel en kan dus zelf geen geldig token maken.
 */
final class License {
    private static final long DAY = 24L * 60 * 60 * 1000;
    // Hoe lang een al-geactiveerde tv offline blijft werken voordat hij een verse code eist.
    private static final long GRACE = 60 * DAY;
    // Lengte van de proefperiode in dagen.
    private static final int TRIAL_DAYS = 7;

    private final SharedPreferences prefs;
    private final String code; // apparaatcode, berekend uit het ANDROID_ID

    License(Context ctx) {
        prefs = ctx.getSharedPreferences("lic", Context.MODE_PRIVATE);
        // prefs must be set first, because computeCode reads and may write the fallback id.
        code = computeCode(ctx);
    }

    private String computeCode(Context ctx) {
        String anid = null;
        try { anid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception ignored) {}
        if (anid == null || anid.isEmpty()) {
            // geen ANDROID_ID: val terug op een door ons bewaard id,
            // zodat de code stabiel blijft over opstarten heen
            anid = prefs.getString("fallbackId", null);
            if (anid == null) {
                anid = UUID.randomUUID().toString();
                prefs.edit().putString("fallbackId", anid).apply();
            }
        }
        try { return LicenseCore.deviceCode(anid); } catch (Exception e) { return "000000000000"; }
    }

    private static byte[] b64(String s) {
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Converteert een rauwe 64-byte IEEE P1363 (r||s) ECDSA-handtekening naar
     *  de DER-opgemaakte handtekening die java.security.Signature verifieert. */
    private static byte[] rawToDer(byte[] raw) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < 2; i++) {
            byte[] px = new byte[32];
            byte[] src = java.util.Arrays.copyOfRange(raw, i * 32, i * 32 + 32);
            // strip leidende nullen, zorg ervoor dat de waarde geen negatief teken heeft
            int start = 0;
            while (start < px.length - 1 && src[start] == 0) start++;
            byte[] v = java.util.Arrays.copyOfRange(src, start, src.length);
            // A set high bit would read as negative in DER, so 0x00 is prepended; a 32-byte r
            // starting with 0x9A becomes 33 bytes.
            boolean pad = (v[0] & 0x80) != 0;
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            part.write(0x02);
            part.write(v.length + (pad ? 1 : 0));
            if (pad) part.write(0x00);
            part.write(v, 0, v.length);
            body.write(part.toByteArray(), 0, part.size());
        }
        byte[] b = body.toByteArray();
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(0x30);
        // A one-byte length suffices: each INTEGER is at most 2 + 33 bytes, so the body is at most
        // 70, below 128.
        der.write(b.length);
        der.write(b, 0, b.length);
        return der.toByteArray();
    }

    /** Controleert een token, retourneert het ondertekende tijdstip in Unix-seconden, of -1 indien ongeldig.
     *  `purpose` is "TVL1" voor een licentie of "TVR1" voor een intrekking. */
    private long signedTime(String token, String purpose) {
        if (token == null) return -1;
        try {
            String[] p = token.split("\\.");
            if (p.length != 4 || !purpose.equals(p[0])) return -1;
            byte[] data = b64(p[1]);
            String[] fields = new String(data, StandardCharsets.US_ASCII).split("\\|");
            // The purpose is checked again inside the payload, because only this part is covered
            // by the signature.
            if (fields.length < 3 || !purpose.equals(fields[0])) return -1;
            if (!code.equals(fields[1])) return -1;          // gebonden aan dit apparaat

            // De handtekening is ruwe IEEE P1363 (r||s); converteer die naar de
            // ASN.1/DER-handtekening die `Signature` verwacht. Publieke sleutel als
            // X.509-SubjectPublicKeyInfo DER.
            byte[] sigRaw = b64(p[3]);
            if (sigRaw.length != 64) return -1;
            byte[] der = rawToDer(sigRaw);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqEVFDmNgdd200UrXrzw0zJK6QyCYnY96tR5xf9vXUe0tBVQ9dXAQUV+L1S5Yza+NdJILEcwskF11IYS+Vj5QRQ==", Base64.DEFAULT));
            PublicKey pub =
                KeyFactory.getInstance("EC").generatePublic(spec);
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(pub);
            sig.update(data);
            if (!sig.verify(der)) return -1;
            // The time is in seconds, not milliseconds; a non-numeric field ends in the catch and
            // gives -1.
            return Long.parseLong(fields[2]);
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean tokenOk(String token) { return signedTime(token, "TVL1") >= 0; }

    private boolean fresh(String token) {
        long exp = signedTime(token, "TVL1");
        // With abs, the signed time may lie up to 60 days before or after now. A token signed 61
        // days ago is no longer fresh but still passes tokenOk.
        return exp >= 0 && Math.abs(System.currentTimeMillis() - exp * 1000L) < GRACE;
    }

    private boolean licensed() {
        return fresh(prefs.getString("token", null));
    }

    /** Een geldig licentietoken dat niet meer vers is. */
    private boolean stale() {
        String t = prefs.getString("token", null);
        return tokenOk(t) && !fresh(t);
    }

    // Dagen over van de proefperiode, terwijl we de gemerkte starttijd en het hoogste ooit
    // geziene tijdstempel bijwerken, zodat het terugzetten van de klok de proef niet verlengt.
    private int daysLeft() {
        long now = System.currentTimeMillis();
        // Every call writes: start on the first call, and seen whenever the clock is higher than
        // before.
        long start = prefs.getLong("start", 0), seen = prefs.getLong("seen", 0);
        SharedPreferences.Editor ed = prefs.edit();
        if (start == 0) { start = now; ed.putLong("start", start); }
        long high = Math.max(now, seen);
        if (high != seen) ed.putLong("seen", high);
        ed.apply();
        long until = start + TRIAL_DAYS * DAY;
        long left = until - high;
        if (left <= 0) return 0;
        // Rounds up: 6.5 days left shows as 7 and 0.5 days as 1, capped at TRIAL_DAYS.
        return (int) Math.min(TRIAL_DAYS, (left + DAY - 1) / DAY);
    }

    /** Toegestaan met een verse licentie of zolang de proefperiode loopt. */
    boolean allowed() { return licensed() || daysLeft() > 0; }

    /** Licentiestatus van dit apparaat als JSON. */
    String statusJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("public", true);
            boolean lic = licensed();
            o.put("licensed", lic);
            if (!lic && stale()) o.put("stale", true);
            o.put("days", lic ? 0 : daysLeft());
            o.put("code", LicenseCore.group(code));
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    /** Het opgeslagen, nog geldige token (leeg als geen). */
    String token() {
        String t = prefs.getString("token", null);
        return tokenOk(t) ? t : "";
    }

    /** Verwijdert de opgeslagen licentie als een ondertekende intrekking voor dit apparaat
     *  minstens zo nieuw is als de huidige licentie. */
    boolean revoke(String token) {
        long rev = signedTime(token, "TVR1");
        long lic = signedTime(prefs.getString("token", null), "TVL1");
        // With no stored licence, lic is -1, so any valid revocation passes; an equal time also
        // revokes.
        if (rev >= 0 && rev >= lic) {
            prefs.edit().remove("token").apply();
            return true;
        }
        return false;
    }

    /** Bewaart een geldig licentietoken en wist een eventuele oude sleutel. */
    boolean activate(String token) {
        if (!tokenOk(token)) return false;
        prefs.edit().putString("token", token).remove("key").apply();
        return true;
    }

}
