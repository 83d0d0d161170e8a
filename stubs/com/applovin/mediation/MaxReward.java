// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): a granted reward.
package com.applovin.mediation;

public interface MaxReward {
}
