package com.google.android.gms.ads;

/** Ad service stand-in: the error a failed load reports. */
public final class LoadAdError {

    LoadAdError() {
    }
}
