package com.talnobex.miit;

import android.content.Context;

/**
 * Stand-in for the MIIT device-identifier service (a device service): it answers the id that a
 * run sets, empty when none is set.
 */
public class MiitHelperFactory {
    public static String miitId = "";

    public static String getMiitID(Context context) {
        return miitId;
    }
}
