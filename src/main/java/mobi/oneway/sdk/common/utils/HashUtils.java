/*
 * Computes a file's SHA-256 digest by streaming it through MessageDigest in 8 KB chunks. The
 * 32-byte result is turned into 64 hex characters. The path overload only wraps the path in a
 * File.
 */
package mobi.oneway.sdk.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtils {

    /**
     * SHA-256 of the file's bytes, in lower-case hex.
     */
    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x pads to two digits and prints a byte as unsigned, so -1 becomes ff and 10
            // becomes 0a.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * SHA-256 of the file at that path.
     */
    public static String hash(String path) throws Exception {
        return hash(new File(path));
    }
}
