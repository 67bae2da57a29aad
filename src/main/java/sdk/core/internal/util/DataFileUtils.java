/*
 * Reads a data file from a path the caller supplies, and writes and checks one fixed file,
 * qn_sdk_data_file, in the app's files directory. readFile and writeLocalFile report I/O failure
 * as an empty string or false instead of throwing, so callers must test the result.
 */
package sdk.core.internal.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the data file an app gives, and keeps the copy fetched online in the app's files dir.
 */
public class DataFileUtils {
    private static final String LOCAL_FILE_NAME = "qn_sdk_data_file";

    public static boolean isFileValid(Context context, String path) {
        // An empty path, a missing file and a directory all count as invalid. The context is not
        // used.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * The file's text, empty when it can't be read.
     */
    public static String readFile(Context context, String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which stops the loop. For a non-empty buffer it
            // returns a positive count otherwise.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The bytes are decoded as UTF-8 once, after the whole file is read. This keeps
            // multi-byte characters intact when they are split across two 4096-byte reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static String getLocalFilePath(Context context) {
        return new File(context.getFilesDir(), LOCAL_FILE_NAME).getAbsolutePath();
    }

    public static boolean writeLocalFile(Context context, String content) {
        // FileOutputStream truncates the file, so each write replaces the earlier content instead
        // of appending.
        try (OutputStream out = new FileOutputStream(getLocalFilePath(context))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean hasLocalFile(Context context) {
        return new File(getLocalFilePath(context)).isFile();
    }
}
