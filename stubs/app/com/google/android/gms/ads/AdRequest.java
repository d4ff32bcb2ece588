package com.google.android.gms.ads;

/** Ad service stand-in: a request for an ad, which never fills. */
public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
