package io.dcloud.common.DHInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's message dispatcher (the host SDK can't be had): the host hands each
 * message (such as WeChat's result) to every registered listener. Listeners are kept in a list,
 * as a proxy listener may answer only equals, and each message goes to a copy of it, as a
 * listener may unregister itself while called.
 */
public class FeatureMessageDispatcher {
    public interface MessageListener {
        void onReceiver(Object message);
    }

    private static final List<MessageListener> listeners = new ArrayList<>();

    public static synchronized void registerListener(MessageListener listener) {
        listeners.add(listener);
    }

    public static synchronized void unregisterListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public static void dispatchMessage(Object message) {
        List<MessageListener> copy;
        synchronized (FeatureMessageDispatcher.class) {
            copy = new ArrayList<>(listeners);
        }
        for (MessageListener listener : copy) {
            listener.onReceiver(message);
        }
    }
}
