/*
 * Keeps one interstitial ad in static fields shared by every caller. A start call builds and loads
 * the ad and forwards its events to a callback, and a later show call displays it.
 * showInterstitial acts only after startAdmobInterstitial has created the ad, and a static flag
 * can hold back display.
 */
package com.rentebex;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads and shows AdMob interstitial ads.
 */

public class InterstitialModel {

    private static String ADMOB_INTERSTITIAL_AD_UNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static String ADMOB_INTERSTITIAL_AD_UNIT1 = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static boolean showAds = true;
    public static InterstitialAd interstitialAds;
    public static InterstitialAd interstitialAds1;
    private static AdsCallback adsCallback;

    public static void startAdmobInterstitial(final Context context, AdsCallback adsCallback) {

        interstitialAds = new InterstitialAd(context);
        interstitialAds.setAdUnitId(ADMOB_INTERSTITIAL_AD_UNIT);
        interstitialAds.loadAd(new AdRequest.Builder().build());
        InterstitialModel.adsCallback = adsCallback;
        // The listener calls the callback passed to this call, not the static field. Leaving the
        // app counts as a dismissal, the same as closing the ad.
        interstitialAds.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adsCallback.adLoaded();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                adsCallback.onAdDismiss();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                adsCallback.onAdDismiss();
            }
        });
    }

    public static void setShowFlag(boolean print)
    {
        showAds = print;
    }


    /**
     * A loaded ad with the flag off does nothing, and an ad not yet loaded shows a short toast.
     */
    public static void showInterstitial(Context context) {

        if (interstitialAds != null) {
            if (interstitialAds.isLoaded()) {
                if (showAds) {
                    interstitialAds.show();
                }
            } else {
                Toast.makeText(context, "Admob not loaded Yet", Toast.LENGTH_SHORT).show();
            }
        }
    }



}
