package com.ixderia.sgsdk.tgsdklib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TGSDK mediation host that loads the ad adapters: its instance, the id it
 * gives this install, the app it runs in and the promo settings (SGPROMO) that it hands the
 * adapters. The run sets the context and the settings, as the host does from its own config.
 */
public class TGSDK {
    private static final TGSDK instance = new TGSDK();

    public String tgid = UUID.randomUUID().toString();

    public Context context;

    public final Map<String, String> sgpromo = new HashMap<>();

    public static TGSDK getInstance() {
        return instance;
    }
}
