// Stand-in for the Tappx ad SDK's error type: the real SDK is an outside ad service and is not
// rebuilt here. This stand-in never loads an ad, so it never reports one of these.
package com.tappx.sdk.android;

public enum TappxAdError {
    NO_FILL
}
