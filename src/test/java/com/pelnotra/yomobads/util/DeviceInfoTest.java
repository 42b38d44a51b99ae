/*
 * Checks how DeviceInfo reads device identifiers: the Android ID, WebView's default user agent,
 * the IMEI from the telephony service, and the advertising ID. Each test first sets the value
 * through Robolectric's shadows or the settings tables and grants READ_PHONE_STATE for the IMEI,
 * then compares what DeviceInfo returns. The second test checks what getImei returns with no IMEI,
 * and that it then falls back to slot 1.
 */
package com.pelnotra.yomobads.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.PlayServicesAdIdService;

import support.MainLoop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /** DeviceInfo keeps the IMEI it read for the life of the app: each test reads afresh. */
    @Before
    public void forgetImei() throws Exception {
        Field imei = DeviceInfo.class.getDeclaredField("imei");
        imei.setAccessible(true);
        // The field is static, so the target object is null.
        imei.set(null, null);
    }

    @Test
    public void readsAndroidIdUserAgentImeiAndAdvertisingId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setCurrentActivity(activity);
        // Android answers this System read from Secure; Robolectric keeps the two tables apart
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-6");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Slot 0 gets the IMEI here. The second test leaves slot 0 empty and fills slot 1 instead.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "imei-6");
        // Installs on the application a service that hands out the advertising ID "ad-6".
        PlayServicesAdIdService.install(app, "ad-6", false);

        assertEquals("android-6", DeviceInfo.getAndroidId());
        // The user agent must be exactly WebView's default for this application.
        assertEquals(WebSettings.getDefaultUserAgent(app), DeviceInfo.getUserAgent());
        assertEquals("imei-6", DeviceInfo.getImei());
        // The advertising ID is waited for instead of read once. The assert that follows fails the
        // test if the wait ended without the expected value.
        MainLoop.await(() -> "ad-6".equals(DeviceInfo.getAdvertisingId()));
        assertEquals("ad-6", DeviceInfo.getAdvertisingId());
    }

    @Test
    public void imeiIsEmptyWithNoneAndFallsBackToSlotOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setCurrentActivity(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // With no IMEI in any slot, the result is an empty string, not null.
        assertEquals("", DeviceInfo.getImei());
        // The empty answer is not kept: once slot 1 holds an IMEI, the next call is expected to
        // return it.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setImei(1, "imei-slot-1");
        assertEquals("imei-slot-1", DeviceInfo.getImei());
    }
}
