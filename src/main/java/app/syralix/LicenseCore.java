package app.syralix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Pure apparaatcode-wiskunde. Geen android.* hierin, testbaar in plain JVM. */
final class LicenseCore {
    private LicenseCore() {}
    // Ondubbelzinnige base32 (zonder I, L, O, U).
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    private static String base32(byte[] data, int length) {
        StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0, idx = 0;
        // Emits 5 bits per character and pulls in a byte whenever fewer than 5 are buffered. 11
        // characters use 7 bytes and 20 use 13, both within the 32-byte digest.
        while (out.length() < length) {
            if (bits < 5) {
                buffer = (buffer << 8) | (data[idx++] & 0xFF);
                bits += 8;
            }
            out.append(ALPHABET.charAt((buffer >> (bits - 5)) & 0x1F));
            bits -= 5;
            // Keeps only the unconsumed bits, so buffer never grows past 12 bits.
            buffer &= (1 << bits) - 1;
        }
        return out.toString();
    }

    /** Positiegewijs controleteken over een code. */
    private static char check(String s) {
        int acc = 0;
        for (int i = 0; i < s.length(); i++)
            acc = (acc * 7 + ALPHABET.indexOf(s.charAt(i)) + 1) % 32;
        return ALPHABET.charAt(acc);
    }

    /** Canoniseert gebruikersinvoer: hoofdletters, alleen cijfers en letters, O→0, I/L→1. */
    static String normalize(String s) {
        String up = s == null ? "" : s.toUpperCase();
        up = up.replaceAll("[^0-9A-Z]", "");
        up = up.replace('O', '0');
        up = up.replace('I', '1').replace('L', '1');
        return up;
    }

    /** Pure functie van het apparaat-id, 11 tekens + controle = 12. */
    static String deviceCode(String anid) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] h = md.digest(("syralix-device|" + anid).getBytes(StandardCharsets.UTF_8));
        String body = base32(h, 11);
        return body + check(body);
    }

    /** Controleert lengte en controleteken. */
    static boolean codeOk(String code12) {
        // Expects an already normalized code; lowercase letters or hyphens fail the check.
        return code12.length() == 12 && check(code12.substring(0, 11)) == code12.charAt(11);
    }

    /** Sleutel van 20 tekens uit een HMAC over de genormaliseerde apparaatcode. */
    static String keyFor(byte[] secret, String code12) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] m = mac.doFinal(("syralix-key|" + normalize(code12)).getBytes(StandardCharsets.UTF_8));
        return base32(m, 20);
    }

    /** Groepeert een codetekenreeks in blokken van 4 ("ABCD-EFGH-...") om voor te lezen en over te typen. */
    static String group(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Inserts a hyphen before every fourth character, so 12 characters give
            // XXXX-XXXX-XXXX.
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

}
