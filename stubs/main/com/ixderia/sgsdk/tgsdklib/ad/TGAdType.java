package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Stand-in for the TGSDK host's third-party ad types: interstitial, pop-up and rewarded video.
 */
public enum TGAdType {
    TGAdType3rdCP, TGAdType3rdPop, TGAdType3rdAward
}
