/*
 * Loads a banner ad into a given AdView and shows the view only once an ad has arrived, so a view
 * that starts hidden stays hidden when no ad loads.
 */
package utils;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdLoader {

    public static void loadBanner(final AdView adView) {

        // The listed device ids are registered as test devices, so those devices get test ads
        // instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("2BAAE313DB0F02F82C0994E72150849E")
                .addTestDevice("A1B4A045AB0F0A871E111CB9B984A58C")
                .addTestDevice("942FF1F583960F25CA4235D204294CF2")
                .addTestDevice("04C1BCE0A4454D765E6A9DDA83D00CF3")
                .addTestDevice("EE7F713B081B2DFC421F53569D465AC7")
                .addTestDevice("C4156AA0723FE6925EDF661F59A3B37D")
                .addTestDevice("4CEAADF85B92A39C353B5F9F49E9D9DC")
                .build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }
}
