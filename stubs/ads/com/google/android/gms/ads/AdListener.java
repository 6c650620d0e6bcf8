// Stand-in for Google's mobile ads SDK (not served here): the ad events that the app listens to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
