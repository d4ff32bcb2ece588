package com.google.android.gms.ads;

/** Ad service stand-in: a banner's size. */
public final class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
