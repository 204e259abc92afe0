// Stand-in for the maker's native library, com.brplug.brgame.BRNative.
// The real encoding is not known here: e/d use the plainest reversible form, Base64 of the UTF-8 text.
package com.brplug.brgame;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BRNative {

    private static String url;

    /**
     * Takes the user host URL; nothing here reads it.
     */
    public static void set(String value) {
        url = value;
    }

    /**
     * Debug flag of the build: off.
     */
    public static boolean ddd() {
        return false;
    }

    /**
     * Encodes text for storage (a typed password becomes the stored form).
     */
    public static String e(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inverse of {@link #e(String)}; text not made by e fails with IllegalArgumentException.
     */
    public static String d(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
