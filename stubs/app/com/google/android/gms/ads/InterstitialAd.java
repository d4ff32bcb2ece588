package com.google.android.gms.ads;

import android.content.Context;

/** Ad service stand-in: a full-screen ad that never loads, so it is never shown. */
public final class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(new LoadAdError());
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
