// Stand-in for the Tappx ad SDK's banner view: the real SDK is an outside ad service and is not
// rebuilt here. It is an empty view that the layout inflates; it calls no network and shows no ad.
package com.tappx.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TappxBanner extends FrameLayout {
    public TappxBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(TappxBannerListener listener) {
    }

    public void setRefreshTimeSeconds(int seconds) {
    }

    public void destroy() {
    }
}
