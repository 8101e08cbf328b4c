/*
 * Encodes bytes as Base64 on a single line, with NO_WRAP omitting newlines.
 */
package amo.utils;

import android.util.Base64;

public class Base642 {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
