/*
 * Chooses where downloaded ad files live, keeps a capped list of cached paths, verifies files by
 * MD5 and extracts zip archives. The list is a JSON array of {"path": ...} objects stored under
 * "cacheads" in the private "pelnotra_caches" preferences. recordCache moves a path to the end of
 * that array, and removeCacheRecord deletes a path from it. clearOldCaches deletes files from the
 * front until ten entries remain. checkFileMd5 deletes a file that fails the check. unzip
 * validates every entry's resolved path against the target directory before writing.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheUtil {

    /**
     * Builds <external storage root>/PelnotraApk and creates it when missing. Any exception leaves
     * the result as "".
     */
    private static String getApkDir(Activity activity) {
        String apkDir = "";
        try {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(root + File.separator + "PelnotraApk");
            if (!file.exists()) {
                file.mkdirs();
            }
            apkDir = file.getAbsolutePath();
        } catch (Exception ignored) {

        }
        return apkDir;
    }

    /**
     * Returns "" when there is no current activity. A url ending in "apk" maps to the APK
     * directory itself, with no file name appended. Any other url is appended as given to <cache
     * root>/PelnotraCache, so callers pass a file name: "banner.png" gives
     * ".../PelnotraCache/banner.png". An empty url gives the PelnotraCache directory itself.
     */
    public static String getCachePath(String url) {

        if (TextUtils.isEmpty(url)) {
            url = "";
        }

        // Null was already turned into "", so this cannot throw. Only the suffix is tested, so
        // both "x.apk" and "xapk" count as APKs.
        boolean isApk = url.endsWith("apk");

        String path = "";
        Activity activity = AppContext.getCurrentActivity();
        if (activity == null) {
            return "";
        }

        //Store the apk file to the external storage directory
        if (isApk) {
            path = getApkDir(activity);
        } else {
            String rootDir = "";
            // Uses the external cache directory only when storage is mounted and the directory
            // exists. Otherwise it falls back to the internal cache directory.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File externalDir = activity.getExternalCacheDir();
                if (externalDir != null && externalDir.exists()) {
                    rootDir = externalDir.getAbsolutePath();
                }
            }
            if (TextUtils.isEmpty(rootDir)) {
                rootDir = activity.getCacheDir().getAbsolutePath();
            }

            if (!TextUtils.isEmpty(rootDir)) {
                String cacheDir = rootDir + File.separator + "PelnotraCache";
                File file = new File(cacheDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                if (!TextUtils.isEmpty(url)) {
                    path = cacheDir + File.separator + url;
                } else {
                    path = cacheDir;
                }
            }
        }


        return path;
    }

    /**
     * Keeps the newest ten records. With 13 entries, the loop starts at 13 - 11 = 2 and visits
     * indices 2, 1 and 0, deleting their files and records, so entries 3 to 12 stay. Indices refer
     * to the array read at the start, while removeCacheRecord rewrites the stored copy by path, so
     * removals do not shift the loop.
     */
    public static void clearOldCaches() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }

        JSONArray oldCacheArray = null;
        // A missing key defaults to an empty array. A malformed stored string throws in the
        // JSONArray constructor and is swallowed, so no files are deleted.
        String oldCacheListString = preferences.getString("cacheads", new JSONArray().toString());
        try {
            oldCacheArray = new JSONArray(oldCacheListString);
            if (oldCacheArray.length() > 10) {
                for (int i = oldCacheArray.length() - 11; i >= 0; i--) {
                    JSONObject jsonObject = oldCacheArray.optJSONObject(i);
                    if (jsonObject != null) {
                        String path = jsonObject.optString("path");
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                        removeCacheRecord(path);
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Streams the file in 1 KB chunks into an MD5 digest and compares its lowercase hex form with
     * md5. Returns true only on an exact, case-sensitive match. A missing path or a directory
     * returns false. A read error or a mismatch also deletes the file.
     */
    public static boolean checkFileMd5(String path, String md5) {
        File file = new File(path);
        if (file == null || !file.exists() || !file.isFile()) {
            return false;
        }
        byte[] buffer = new byte[1024];
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            int len;
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            if (file.exists()) {
                file.delete();
            }
            return false;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        // %032x pads with leading zeros, so a digest whose first byte is below 0x10 still yields
        // 32 characters.
        String fileMd5 = String.format("%032x", bigInt);

        if (!fileMd5.equals(md5)) {
            if (file.exists()) {
                // The record is removed only while the file still exists at this point.
                removeCacheRecord(path);
                file.delete();
            }
            return false;
        }

        return true;
    }

    private static SharedPreferences getPreferences() {
        Application application = AppContext.getApplication();
        if (application == null) {
            return null;
        }
        return application.getSharedPreferences("pelnotra_caches", Context.MODE_PRIVATE);
    }

    /**
     * Moves path to the end of the list. An earlier matching entry is removed first: only the last
     * match, and only on API 19+ where JSONArray.remove exists. A new object is then appended, so
     * the tail holds the most recently recorded paths, which clearOldCaches keeps.
     */
    public static void recordCache(String path) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }

        JSONArray oldCacheArray = null;
        String oldCacheListString = preferences.getString("cacheads", new JSONArray().toString());
        try {
            oldCacheArray = new JSONArray(oldCacheListString);
            int indexToRemove = -1;
            for (int i = 0; i < oldCacheArray.length(); i++) {
                JSONObject jsonObject = oldCacheArray.optJSONObject(i);
                if (jsonObject != null) {
                    String oldCacheUrl = jsonObject.optString("path");
                    if (path.equals(oldCacheUrl)) {
                        indexToRemove = i;
                    }
                }
            }
            if (indexToRemove != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    oldCacheArray.remove(indexToRemove);
                }
            }
            JSONObject cacheObject = new JSONObject();
            cacheObject.put("path", path);
            oldCacheArray.put(cacheObject);
            preferences.edit().putString("cacheads", oldCacheArray.toString()).apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Writes each archive entry under outPathString, overwriting files that already exist.
     * Directory entries lose their trailing "/" before being created. An entry resolving outside
     * the target throws IOException and stops extraction, leaving earlier entries on disk.
     */
    public static void unzip(final String zipFileString, final String outPathString) throws IOException {
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
        try {
            ZipEntry zipEntry;
            String szName;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = resolveEntry(outPathString, szName);
                    folder.mkdirs();
                } else {
                    Log.e("YoadsFile", outPathString + File.separator + szName);
                    File file = resolveEntry(outPathString, szName);
                    if (!file.exists()) {
                        Log.e("YoadsFile", "Create the file:" + outPathString + File.separator + szName);
                        // Creates missing parent folders, since a file entry can appear before, or
                        // without, its directory entry.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    // 获取文件的输出流
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        int len;
                        byte[] buffer = new byte[1024];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1) {
                            // 从缓冲区（0）位置写入（字节）字节
                            outputStream.write(buffer, 0, len);
                            outputStream.flush();
                        }
                    } finally {
                        outputStream.close();
                    }
                }
            }
        } finally {
            inZip.close();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so an entry like "../x" ends up outside
     * base and is rejected. Adding the separator to the prefix stops a sibling such as "/out2/a"
     * from passing a check against "/out". An entry that resolves to base itself is allowed.
     */
    private static File resolveEntry(String outPathString, String szName) throws IOException {
        String base = new File(outPathString + File.separator).getCanonicalPath();
        File file = new File(outPathString + File.separator + szName);
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target dir: " + szName);
        }
        return file;
    }

    /**
     * Returns without change for an empty path or when there is no application. Removes only the
     * last matching entry, and writes back only on API 19+.
     */
    private static void removeCacheRecord(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        JSONArray oldCacheArray = null;
        String oldCacheListString = preferences.getString("cacheads", new JSONArray().toString());
        try {
            oldCacheArray = new JSONArray(oldCacheListString);
            int indexToRemove = -1;
            for (int i = 0; i < oldCacheArray.length(); i++) {
                JSONObject jsonObject = oldCacheArray.optJSONObject(i);
                if (jsonObject != null) {
                    String oldCacheUrl = jsonObject.optString("path");
                    if (path.equals(oldCacheUrl)) {
                        indexToRemove = i;
                    }
                }
            }
            if (indexToRemove != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    oldCacheArray.remove(indexToRemove);
                    preferences.edit().putString("cacheads", oldCacheArray.toString()).apply();
                }
            }
        } catch (Exception ignored) {

        }
    }
}
