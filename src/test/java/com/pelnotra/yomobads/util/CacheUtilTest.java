/*
 * Checks CacheUtil's cache folders and its bookkeeping. The bookkeeping is a record of cached
 * paths stored as a single shared-preferences string, which records() reads back. Around it the
 * tests cover an MD5 check that removes a bad file and its record, zip extraction that refuses an
 * entry escaping its target folder, and pruning that keeps the ten newest records. Each test first
 * registers a fresh activity with AppContext, because the preferences are read from its
 * application.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setCurrentActivity(activity);
    }

    /**
     * Returns the raw record string, or an empty string when nothing is recorded; the tests only
     * check whether a file name appears in it.
     */
    private String records() {
        return activity.getApplication().getSharedPreferences("pelnotra_caches", 0).getString("cacheads", "");
    }

    private File cached(String name) throws IOException {
        // Writes seven bytes to the path CacheUtil picks for the name and records that path, the
        // same way every cached file in these tests is made.
        File file = new File(CacheUtil.getCachePath(name));
        Files.write(file.toPath(), "xxxxxxx".getBytes());
        CacheUtil.recordCache(file.getPath());
        return file;
    }

    @Test
    public void cachePathsRecordsAndSums() throws Exception {
        // For game.apk the returned path is a directory named PelnotraApk, which exists once the
        // call returns, not a file inside it.
        File apkDir = new File(CacheUtil.getCachePath("game.apk"));
        assertTrue(apkDir.isDirectory());
        assertEquals("PelnotraApk", apkDir.getName());

        File json = cached("ad.json");
        // Other names become files inside a folder named PelnotraCache.
        assertEquals("PelnotraCache", json.getParentFile().getName());
        // a sum that starts with 0
        assertTrue(CacheUtil.checkFileMd5(json.getPath(), "04adb4e2f055c978c9bb101ee1bc5cd4"));
        // A matching sum leaves both the file and its record in place.
        assertTrue(json.exists());
        assertTrue(records().contains("ad.json"));
    }

    @Test
    public void wrongMd5DeletesTheFileAndItsRecord() throws Exception {
        File json = cached("bad.json");
        // A sum that does not match the seven bytes makes the check return false, and the check
        // also deletes the file and removes its record.
        assertFalse(CacheUtil.checkFileMd5(json.getPath(), "00000000000000000000000000000000"));
        assertFalse(json.exists());
        assertFalse(records().contains("bad.json"));
    }

    @Test
    public void unzipWritesEntriesAndRefusesOneOutsideTheFolder() throws Exception {
        File zip = folder.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The second entry name climbs out of the target folder with "..". It comes after a
            // valid entry, so the test can see what was extracted before the refusal.
            for (String name : new String[] {"web/index.html", "../evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("<p>ad</p>".getBytes());
            }
        }
        try {
            // unzip has to throw IOException; reaching fail() means the escaping entry was
            // accepted.
            CacheUtil.unzip(zip.getPath(), folder.getRoot() + "/out");
            fail();
        } catch (IOException expected) {
            // The escaping entry would resolve to evil.txt in the folder root, next to "out", and
            // that file must not exist.
            assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        }
        // The valid entry that came before the refused one stays extracted under out/web.
        assertEquals("<p>ad</p>", new String(Files.readAllBytes(new File(folder.getRoot(), "out/web/index.html").toPath())));
    }

    @Test
    public void clearOldCachesDeletesTheOldestPastTen() throws Exception {
        File[] files = new File[11];
        // Ten records is the limit, so the first clearOldCaches call deletes nothing and c0
        // survives.
        for (int i = 0; i < 10; i++) {
            files[i] = cached("c" + i + ".json");
        }
        CacheUtil.clearOldCaches();
        assertTrue(files[0].exists());

        files[10] = cached("c10.json");
        // Recording an already recorded path counts as its newest use. With eleven records, the
        // oldest is now c1 rather than c0.
        CacheUtil.recordCache(files[0].getPath());
        CacheUtil.clearOldCaches();
        // the ten newest stay: c2 to c10 and c0, recorded again
        for (int i = 0; i < 11; i++) {
            // Only c1, at index 1, is gone.
            assertEquals(i != 1, files[i].exists());
        }
    }
}
