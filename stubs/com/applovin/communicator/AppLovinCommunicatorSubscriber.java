// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): a topic subscriber.
package com.applovin.communicator;

public interface AppLovinCommunicatorSubscriber {
    void onMessageReceived(AppLovinCommunicatorMessage message);

    String getCommunicatorId();
}
