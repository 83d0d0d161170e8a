// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): a load or show error.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();

    long getRequestLatencyMillis();
}
