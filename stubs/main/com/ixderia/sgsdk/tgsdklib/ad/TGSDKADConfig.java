package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Stand-in for the TGSDK host's request for one ad: its type and the scene it shows in.
 */
public class TGSDKADConfig {
    public TGAdType type;
    public String scene;

    public TGSDKADConfig(TGAdType type, String scene) {
        this.type = type;
        this.scene = scene;
    }
}
