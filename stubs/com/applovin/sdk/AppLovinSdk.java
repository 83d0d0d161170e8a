// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): the SDK instance with
// its key, settings and configuration. setNoFill and setRevenue are for a test's or the example's
// own calls; the game brings the real SDK.
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppLovinSdk {
    public static final String VERSION = "13.3.1";

    private static AppLovinSdk instance;
    private static final Set<String> noFillAdUnitIds = new HashSet<>();
    private static final Map<String, Double> revenues = new HashMap<>();

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    /** The key a game sets in its manifest's meta-data "applovin.sdk.key". */
    public String getSdkKey() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("applovin.sdk.key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    /** Stand-in only: loads of this ad unit fail with no fill while set. */
    public static synchronized void setNoFill(String adUnitId, boolean noFill) {
        if (noFill) {
            noFillAdUnitIds.add(adUnitId);
        } else {
            noFillAdUnitIds.remove(adUnitId);
        }
    }

    /** Stand-in only: the revenue of this ad unit's next fills; unset is 0, no revenue info. */
    public static synchronized void setRevenue(String adUnitId, double revenue) {
        revenues.put(adUnitId, revenue);
    }

    public static synchronized boolean isNoFill(String adUnitId) {
        return noFillAdUnitIds.contains(adUnitId);
    }

    public static synchronized double revenueOf(String adUnitId) {
        Double revenue = revenues.get(adUnitId);
        return revenue == null ? 0.0 : revenue;
    }

    public static class AppLovinSdkSettings {
        /** The stand-in has no B2B ads to switch off, so no parameter changes what it does. */
        public void setExtraParameter(String key, String value) {
        }
    }

    public static class AppLovinSdkConfiguration {
        public String getCountryCode() {
            return Locale.getDefault().getCountry();
        }
    }
}
