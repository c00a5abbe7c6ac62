/*
 * Stand-in for the Mobclix ad SDK's banner view. There is no ad network here: getAd reports a
 * failed load to every listener, so the app keeps its banner hidden.
 */
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MobclixAdView extends View {
    /** The code reported when no ad could be had. */
    public static final int UNAVAILABLE = -503;

    private final ArrayList<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();

    public MobclixAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addMobclixAdViewListener(MobclixAdViewListener listener) {
        listeners.add(listener);
    }

    public void getAd() {
        for (MobclixAdViewListener listener : listeners) {
            listener.onFailedLoad(this, UNAVAILABLE);
        }
    }
}
