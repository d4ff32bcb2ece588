package app.ads;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Ad service stand-in: the banner manager the chat screen sets up and drives. No ad network is
 * reached, so the banner container stays empty.
 */
public class AdManager {
    public static String adamClientId, reserved, admobUnitId, gender, adOrder, adLocation, locale;

    public Activity activity;
    public ViewGroup container;

    public void initAds() {
    }

    public void showAdAt(String location) {
    }

    public void stopAll() {
    }

    public void destroy() {
    }
}
