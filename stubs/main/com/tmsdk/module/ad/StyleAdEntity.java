package com.tmsdk.module.ad;

/**
 * Stand-in for the ad module com.tmsdk.module.ad (an outside ad service): one ad it hands out,
 * with the fields the Soldarel SDK reads.
 */
public class StyleAdEntity {
    public enum AD_TYPE {APP, H5}

    public AD_TYPE mAdType;
    public String mPkgName;
    public String mIconUrl;
    public String mMainTitle;
    public String mSubTitle;
    public String mBtnText;
    public String mDownloadUrl;
    public String mJumpUrl;
    public String mVideoUrl;
}
