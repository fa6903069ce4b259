/*
 * Acts as an entry screen that loads an interstitial ad as soon as it is created. Once the ad
 * closes or fails to load, it moves on to dralerix.MainActivity and finishes itself. A successful
 * load shows the ad right away and sets adLoaded to 1, so the button shows the ad again. Before
 * that, the button skips straight to the next screen.
 */
package com.rentebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solranor.tubdymusic.R;

public class MainActivity extends Activity {

    private Button showAdmobBtn;

    private static String ADMOB_INTERSTITIAL_AD_UNIT = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Stays 0, its default, until an ad loads; the button reads it to choose between showing the
     * ad and leaving.
     */
    int adLoaded;

    public static InterstitialAd interstitialAds;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.button);
        showAdmobBtn = (Button) findViewById(R.id.showAdmobBtn);
        showAdmobBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (adLoaded == 1) {
                    interstitialAds.show();
                } else {
                    startActivity(new Intent(MainActivity.this, dralerix.MainActivity.class));
                    finish();
                }
            }
        });

            interstitialAds = new InterstitialAd(this);
            interstitialAds.setAdUnitId(ADMOB_INTERSTITIAL_AD_UNIT);
            interstitialAds.loadAd(new AdRequest.Builder().build());
            interstitialAds.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failed load goes straight on to the main screen and closes this one, unless
                    // a click has already done so.
                    if (isFinishing()) {
                        return;
                    }
                    startActivity(new Intent(MainActivity.this, dralerix.MainActivity.class));
                    finish();
                    adLoaded = 0;
                }

                @Override
                public void onAdLoaded() {
                    // Skips showing the ad once the screen is finishing, for example after a
                    // button click has already moved on.
                    if (isFinishing()) {
                        return;
                    }
                    adLoaded = 1;

                    interstitialAds.show();
                }

                @Override
                public void onAdClosed() {
                    // Closing the ad is the normal way onward once it has shown.
                    startActivity(new Intent(MainActivity.this, dralerix.MainActivity.class));
                    finish();
                }
            });

    }
}
