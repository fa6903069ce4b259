/*
 * Callbacks a caller passes in to receive interstitial load and dismiss events.
 */
package com.rentebex;

import android.os.Bundle;

public interface AdsCallback {
    void onCreate(Bundle savedInstanceState);

    void adLoaded();

    void onAdDismiss();
}
