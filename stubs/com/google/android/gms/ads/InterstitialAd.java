// Stand-in for the Mobile Ads SDK, which no registry here serves: only what the app calls.
// loadAd marks an ad loaded without any network; show() uses it up and, as a user closing it
// would, reports onAdClosed on the main thread's queue.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    boolean loaded = false;
    AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdClosed();
            }
        });
    }
}
