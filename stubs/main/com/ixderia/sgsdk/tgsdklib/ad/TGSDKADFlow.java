package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Stand-in for the TGSDK host's ad flow, which an adapter may answer a price check with.
 */
public class TGSDKADFlow {
    public static class AdFlow {
    }
}
