/*
 * Stream helpers that each close the input stream they are given. copy moves bytes in 8 KB chunks,
 * and saveStream uses it to write a stream into a file. md5 hashes a stream into 32 hex digits,
 * which PatchFlow uses as the key for its server entries.
 */
package tk.zalrofen.preventpatch.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
    /**
     * Returns the written file. On an IOException it prints the stack trace and returns null
     * instead of throwing, so callers must check for null.
     */
    public static File saveStream(InputStream in, String fileName, String dir) {
        File file = new File(dir, fileName);
        // The result of mkdirs is not checked; a directory that cannot be made surfaces as the
        // FileOutputStream error.
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Copies the stream to out and closes the stream
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; the > 0 test also stops on a zero-length
            // read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    public static String getFileInfo(File file) throws IOException {
        // Gives, for example, "/x/a.zip, 1024 bytes, MD5" followed by 32 hex digits. The length
        // comes from file metadata and the digest from reading the whole file.
        return file.getAbsolutePath() + ", " + file.length() + " bytes, MD5 " + md5(new FileInputStream(file));
    }

    // The MD5 of what the stream holds, in hex; closes the stream
    public static String md5(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            // Signum 1 makes BigInteger treat the 16 digest bytes as unsigned. %032x restores the
            // leading zeros that BigInteger drops, so a digest starting with 0x00 still gives 32
            // digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this only keeps the method's checked
            // exceptions to IOException.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
