// Stand-in for the Tappx ad SDK's interstitial: the real SDK is an outside ad service and is not
// rebuilt here. It does nothing; it calls no network and shows no ad.
package com.tappx.sdk.android;

import android.app.Activity;

public class TappxInterstitial {
    public TappxInterstitial(Activity activity, String appKey) {
    }

    public void setAutoShowWhenReady(boolean autoShowWhenReady) {
    }

    public void loadAd() {
    }
}
