// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): the message bus that
// hands each topic's messages to its subscribers. The ads publish "max_revenue_events" to it.
package com.applovin.communicator;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLovinCommunicator {
    private static final AppLovinCommunicator instance = new AppLovinCommunicator();

    private final Map<String, List<AppLovinCommunicatorSubscriber>> subscribersByTopic = new HashMap<>();

    public static AppLovinCommunicator getInstance() {
        return instance;
    }

    public static AppLovinCommunicator getInstance(Context context) {
        return instance;
    }

    public synchronized void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        subscribersByTopic.computeIfAbsent(topic, key -> new ArrayList<>()).add(subscriber);
    }

    /** Stand-in only: how the ads publish; the real SDK does this inside. */
    public void publish(String topic, Bundle messageData) {
        List<AppLovinCommunicatorSubscriber> receivers;
        synchronized (this) {
            receivers = new ArrayList<>(subscribersByTopic.getOrDefault(topic, List.of()));
        }
        for (AppLovinCommunicatorSubscriber subscriber : receivers) {
            subscriber.onMessageReceived(new AppLovinCommunicatorMessage(messageData));
        }
    }
}
