package android.support.v4.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the Android support library's FileProvider, which no registry serves: only
 * getUriForFile, building the content URI under which the app's provider hands out the file.
 */
public class FileProvider {

    /**
     * Puts the absolute path in the URI; the support library instead maps configured roots and
     * throws for any other file.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
    }
}
