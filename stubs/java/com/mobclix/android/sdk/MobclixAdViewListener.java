/*
 * Stand-in for the Mobclix ad SDK: the listener that SeaFight implements for its banner.
 */
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
    String keywords();

    String query();

    void onAdClick(MobclixAdView view);

    void onCustomAdTouchThrough(MobclixAdView view, String url);

    void onFailedLoad(MobclixAdView view, int errorCode);

    boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);

    void onSuccessfulLoad(MobclixAdView view);
}
