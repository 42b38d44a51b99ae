package com.ixderia.sgsdk.tgsdklib.ad;

import com.ixderia.sgsdk.tgsdklib.TGSDK;

/**
 * Stand-in for the TGSDK host's ad settings handed to an adapter: reads the host's promo
 * settings.
 */
public class TGSDKAD {
    public String getFromSGPROMO(String key) {
        return TGSDK.getInstance().sgpromo.get(key);
    }
}
