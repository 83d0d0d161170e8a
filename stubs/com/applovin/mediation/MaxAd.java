// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): a loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    double getRevenue();

    String getNetworkName();

    String getPlacement();

    MaxAdFormat getFormat();

    String getCreativeId();

    long getRequestLatencyMillis();
}
