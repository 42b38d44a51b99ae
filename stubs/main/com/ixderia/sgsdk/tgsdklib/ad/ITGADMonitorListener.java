package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Stand-in for the TGSDK host's monitor listener, implemented by the app that uses the host.
 */
public interface ITGADMonitorListener {
    void onADFetchFailed(String name, String error);

    void onADComplete(String scene, String name);

    void onADAward(boolean award, String name);
}
