package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Stand-in for the TGSDK host's ad listener, implemented by the app that uses the host.
 */
public interface ITGADListener {
    void onShowSuccess(String scene, String name);

    void onShowFailed(String scene, String name, String error);

    void onADClick(String scene, String name);

    void onADClose(String scene, String name, boolean award);
}
