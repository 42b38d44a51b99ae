package com.talnobex.common;

/**
 * Implemented by the app: the ordinary reward video tells what the reward video tells.
 */
public interface XAdRewardVideoOrdinalListener extends XAdRewardVideoListener {
}
