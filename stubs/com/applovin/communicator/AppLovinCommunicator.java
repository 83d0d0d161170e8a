// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): the message bus that
// hands each topic's messages to its subscribers. The ads publish "max_revenue_events" to it.
package com.applovin.communicator;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public class AppLovinCommunicator {
    private static final AppLovinCommunicator instance = new AppLovinCommunicator();

    private final List<AppLovinCommunicatorSubscriber> subscribers = new ArrayList<>();
    private final List<String> topics = new ArrayList<>();

    public static AppLovinCommunicator getInstance() {
        return instance;
    }

    public static AppLovinCommunicator getInstance(Context context) {
        return instance;
    }

    public synchronized void subscribe(AppLovinCommunicatorSubscriber subscriber, String topic) {
        subscribers.add(subscriber);
        topics.add(topic);
    }

    /** Stand-in only: how the ads publish; the real SDK does this inside. */
    public void publish(String topic, Bundle messageData) {
        List<AppLovinCommunicatorSubscriber> receivers = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < topics.size(); i++) {
                if (topics.get(i).equals(topic)) {
                    receivers.add(subscribers.get(i));
                }
            }
        }
        for (AppLovinCommunicatorSubscriber subscriber : receivers) {
            subscriber.onMessageReceived(new AppLovinCommunicatorMessage(messageData));
        }
    }
}
