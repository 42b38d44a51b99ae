/*
 * Starts one APK download per ad key, hands the finished file to the system package installer, and
 * tells the ad when its package is installed. startDownload records the ad in a map keyed by its
 * key and registers a package-added receiver before it launches a DownloadTask. The download
 * callback opens the installer on success and drops the map entry on failure. The receiver looks
 * up each broadcast's package name in the same map, so onInstalled fires only when the ad key
 * equals the installed package name.
 */
package com.pelnotra.yomobads.util;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.pelnotra.yomobads.ad.AppAd;
import com.pelnotra.yomobads.ad.DownloadCallback;
import com.pelnotra.yomobads.ad.DownloadTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ApkInstaller {

    /**
     * Created on the first getInstance call and reused after that, so the map and receiver below
     * are shared across all downloads.
     */
    private static ApkInstaller instance;

    /**
     * Ads waiting for installation, keyed by app.getKey(). Null until the first startDownload call
     * creates it.
     */
    private Map<String, AppAd> listeners;

    public static ApkInstaller getInstance() {
        if (instance == null) {
            instance = new ApkInstaller();
        }
        return instance;
    }

    /**
     * Does nothing when there is no current activity. On Android 8.0 and later it also does
     * nothing when the app may not request package installs. Any exception while building or
     * starting the intent is swallowed, so the caller gets no signal either way.
     */
    private void openInstaller(String path) {
        Activity activity = AppContext.getCurrentActivity();
        if (activity == null) {
            return;
        }
        try {
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean installPermission = activity.getPackageManager().canRequestPackageInstalls();
                    if (!installPermission) {
                        return;
                    }
                }

                contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".pelnotra.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            activity.startActivity(intent);
        } catch (Exception ignored) {

        }
    }


    /**
     * Receives every package install on the device. Only a name present in listeners triggers
     * onInstalled, and the entry is removed first, so each ad is notified at most once.
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String packageName = intent.getData().getSchemeSpecificPart();
                if (listeners.containsKey(packageName)) {
                    AppAd ad = listeners.remove(packageName);
                    if (ad != null) {
                        ad.onInstalled();
                    }
                }
            }
        }
    };

    public void startDownload(final AppAd app) {
        if (listeners == null) {
            listeners = new HashMap<>(1);
        }
        // A second request for a key that is still pending is ignored, so repeated taps do not
        // start parallel downloads of the same ad.
        if (listeners.containsKey(app.getKey())) {
            return;
        }

        Application application = AppContext.getApplication();

        if (application == null) {
            return;
        }

        Toast.makeText(application, "Start Download", Toast.LENGTH_SHORT).show();

        listeners.put(app.getKey(), app);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        // Registered before the download starts, so an install that happens while the file is
        // still being fetched is still seen.
        application.registerReceiver(installReceiver, intentFilter);

        DownloadTask task = new DownloadTask("", app.getDownloadUrl(), new DownloadCallback() {
            @Override
            public void onSuccess(String path) {
                app.onDownloadFinished();
                openInstaller(path);
            }

            @Override
            public void onFailure(String url, String eMsg) {
                // Dropping the key on failure lets a later startDownload call for the same ad run
                // again. After a successful download the key stays until the install broadcast
                // arrives.
                listeners.remove(app.getKey());
            }
        });
        task.start();
    }
}
