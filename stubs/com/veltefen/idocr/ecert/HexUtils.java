// Stand-in for the veltefen ID-reading SDK's hex helpers: not served by any registry; only the members EcReader
// calls.
package com.veltefen.idocr.ecert;

import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public class HexUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** n random upper-case hex characters. */
    public static String padding(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append("0123456789ABCDEF".charAt(RANDOM.nextInt(16)));
        return sb.toString();
    }

    public static String bytesToHex(byte[] bytes) {
        return Hex.toHexString(bytes).toUpperCase(Locale.ROOT);
    }

    /** The UTF-8 bytes of text as hex. */
    public static String textToHex(String text) {
        return bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The UTF-8 text that hex encodes. */
    public static String hexToText(String hex) {
        return new String(Hex.decode(hex), StandardCharsets.UTF_8);
    }

    /** A hex packet framed for the eID server: its length in bytes as 4 hex digits, then the packet. */
    public static String encodeHex(String hex) {
        return String.format(Locale.ROOT, "%04X", hex.length() / 2) + hex.toUpperCase(Locale.ROOT);
    }
}
