// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): what interstitial and
// rewarded ads share. Like the real SDK it answers later, on the main Looper: a load fills (or
// fails for a unit set to no fill), and a show of a ready ad plays its callbacks in order.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.applovin.communicator.AppLovinCommunicator;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Imitates a MAX fullscreen ad unit: loadAd posts to the main Looper, where the unit either
 * reports a no-fill error or keeps a LoadedAd with the revenue set through AppLovinSdk; showAd
 * takes that ad, so isReady turns false, and posts displayed, revenue (listener and communicator),
 * clicked, onShown and hidden callbacks in that order.
 */
public abstract class FullscreenAd {
    private static final String NETWORK_NAME = "AppLovin";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** The stand-in makes no automatic retries, so no parameter changes what it does. */
    public void setExtraParameter(String key, String value) {
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void loadAd() {
        final long start = System.nanoTime();
        mainHandler.post(() -> {
            final long latency = (System.nanoTime() - start) / 1_000_000;
            if (AppLovinSdk.isNoFill(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new MaxError() {
                    public String getMessage() {
                        return "No fill";
                    }

                    public long getRequestLatencyMillis() {
                        return latency;
                    }
                });
                return;
            }
            loadedAd = new LoadedAd(adUnitId, format, AppLovinSdk.revenueOf(adUnitId), latency);
            listener.onAdLoaded(loadedAd);
        });
    }

    public void showAd(Activity activity) {
        final MaxAd ad = loadedAd;
        if (ad == null) {
            return;
        }
        loadedAd = null;
        mainHandler.post(() -> listener.onAdDisplayed(ad));
        mainHandler.post(() -> {
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            Bundle data = new Bundle();
            data.putDouble("revenue", ad.getRevenue());
            data.putString("network_name", ad.getNetworkName());
            data.putString("max_ad_unit_id", ad.getAdUnitId());
            data.putString("ad_format", ad.getFormat().getLabel());
            AppLovinCommunicator.getInstance().publish("max_revenue_events", data);
        });
        // Every show fires a click here, whereas the real SDK calls onAdClicked only when the user
        // taps the ad.
        mainHandler.post(() -> listener.onAdClicked(ad));
        mainHandler.post(() -> onShown(listener, ad));
        mainHandler.post(() -> listener.onAdHidden(ad));
    }

    /** Between the click and the hide: rewarded ads grant their reward here. */
    void onShown(MaxAdListener listener, MaxAd ad) {
    }

    private static final class LoadedAd implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final double revenue;
        private final long latency;

        LoadedAd(String adUnitId, MaxAdFormat format, double revenue, long latency) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.revenue = revenue;
            this.latency = latency;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public double getRevenue() {
            return revenue;
        }

        public String getNetworkName() {
            return NETWORK_NAME;
        }

        public String getPlacement() {
            return null;
        }

        public MaxAdFormat getFormat() {
            return format;
        }

        public String getCreativeId() {
            return null;
        }

        public long getRequestLatencyMillis() {
            return latency;
        }
    }
}
