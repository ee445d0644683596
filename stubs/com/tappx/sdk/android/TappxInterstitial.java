// Stand-in for the Tappx ad SDK's interstitial: the real SDK is an outside ad service and is not
// rebuilt here. It keeps what the game asks of it; it calls no network and shows no ad.
package com.tappx.sdk.android;

import android.app.Activity;

public class TappxInterstitial {
    private boolean autoShowWhenReady;
    private boolean loadRequested;

    public TappxInterstitial(Activity activity, String appKey) {
    }

    public void setAutoShowWhenReady(boolean autoShowWhenReady) {
        this.autoShowWhenReady = autoShowWhenReady;
    }

    public boolean isAutoShowWhenReady() {
        return autoShowWhenReady;
    }

    public void loadAd() {
        loadRequested = true;
    }

    public boolean isLoadRequested() {
        return loadRequested;
    }
}
