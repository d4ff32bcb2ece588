package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Ad service stand-in: a banner view that stays empty; every load fails. */
public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Fails synchronously on every call; the real AdView loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(new LoadAdError());
        }
    }

    public void pause() {
    }
}
