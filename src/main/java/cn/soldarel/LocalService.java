/*
 * Runs as a started service that, on each start, hands itself and its handler to
 * AdRequester.startRequest; the handler passes each message's string payload to
 * AdRequester.handleResponse. From onCreate until onDestroy it listens for package broadcasts.
 * When a package is added, a new worker thread looks up the matching pending BidEntity in the
 * static ManageUtil.beginInstallList, reports install success and activation for it, removes it
 * from the list and then tries to launch the package. The list is a static field shared with other
 * code.
 */
package cn.soldarel;

import app.ads.AdEventReporter;
import app.ads.AdUtil;
import app.ad.AdRequester;
import app.log.AdLog;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tmsdk.module.ad.StyleAdEntity;

public class LocalService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; the ad managers only reach it through
        // startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initReceiver();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command begins a new request, so every startService call from showAd or
        // loadAD triggers one.
        AdRequester.startRequest(this,handler);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // this is wrapped and any failure is only printed.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null){
                return;
            }
            String action = intent.getAction();
        // Replaced and removed broadcasts also pass the filter but do nothing here.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            String data = intent.getDataString();
            // A data string of 8 characters or fewer is ignored; for example "package:a.b" (11
            // characters) gives "a.b".
            if (data != null && data.length() > 8) {
                // strip the leading "package:" scheme
                final String packageName = data.substring(8);
                try {
                    // onReceive runs on the main thread, so the lookup, reports and launch are
                    // moved to a new thread; failures inside it are printed, and a failure to
                    // start the thread is dropped.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                dealWithData(context, packageName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } catch (Exception e) {
                }
            }

        }

        }
    };

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Built with the no-argument constructor, so it uses the looper of the thread that
            // creates the service. A payload that is not a String makes the cast throw, which is
            // caught and printed like any failure in handleResponse.
            super.handleMessage(msg);
            try {
                String data = (String) msg.obj;
                AdRequester.handleResponse(LocalService.this, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }

    private void dealWithData(final Context context, String packageName) {

        // Only the first entry whose ad has the same package name is taken; with no match nothing
        // is reported, removed or launched.
        BidEntity bidEntity = null;
        // The list is read on a worker thread through its copy-on-write snapshot, so entries
        // added or removed elsewhere during the loop neither throw nor get skipped.
        for(BidEntity pending : ManageUtil.beginInstallList){
            StyleAdEntity entity = pending.getAdEntity();
            if(packageName.equals(entity.mPkgName)){
                bidEntity = pending;
                break;
            }
        }

        if(bidEntity==null){
            return;
        }
        int source = bidEntity.getSource();
        AdLog.log("source=="+source+"  packageName=="+packageName);
        // ManageAppAd sets source 0 and ManageVideoAd source 1; both send install success then
        // activate, while any other value sends no report but still removes the entry and
        // launches.
        if(source==0){
            AdEventReporter.getInstance(context).reportInstallSuccess(bidEntity);
            AdEventReporter.getInstance(context).reportActivate(bidEntity);
        }else if(source==1){
            AdEventReporter.getInstance(context).reportInstallSuccess(bidEntity);
            AdEventReporter.getInstance(context).reportActivate(bidEntity);
        }
        try {
            // After removal, a later broadcast for the same package finds no entry and reports
            // nothing again.
            ManageUtil.beginInstallList.remove(bidEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isInstall = AdUtil.isInstalled(context, packageName);
        if (isInstall) {

            try {
                // If launchApp throws, launchAppFallback is tried once and its own failure is
                // dropped.
                AdUtil.launchApp(context, packageName);
            } catch (Exception e) {
                try {
                    AdUtil.launchAppFallback(context, packageName);
                } catch (Exception e1) {
                }

            }

        }

    }


}
