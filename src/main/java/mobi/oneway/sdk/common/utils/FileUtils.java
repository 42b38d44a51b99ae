package mobi.oneway.sdk.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The folder of that name in the app's cache, made when create is set; null when it is not
     * there.
     */
    public static File getDir(Context context, String name, boolean create) {
        // Always under the app's cache folder, so callers must handle a null return when the
        // folder is missing.
        File dir = new File(context.getCacheDir(), name);
        // mkdirs also makes missing parents. A failure is only logged, and the null return below
        // reports it.
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            Logger.error("Cannot create " + dir);
        }
        return dir.isDirectory() ? dir : null;
    }

    public static boolean fileExists(String path) {
        // A null path, or a path that names a folder, gives false.
        return path != null && fileExists(new File(path));
    }

    public static boolean fileExists(File file) {
        return file != null && file.isFile();
    }

    /**
     * Stores the file at sourcePath as file, replacing what was there, and deletes the source.
     */
    public static void save(File file, String sourcePath) throws IOException {
        File source = new File(sourcePath);
        InputStream in = new FileInputStream(source);
        try {
            // FileOutputStream truncates any file already at that path before the copy starts.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // The source is deleted only after both streams have closed, so a copy that throws leaves
        // it in place. The result of delete is ignored.
        source.delete();
    }
}
