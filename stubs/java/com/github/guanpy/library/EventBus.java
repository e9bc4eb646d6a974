// Stand-in for the whiteboard library's EventBus (not the real library): hands named events to the registered listeners.
package com.github.guanpy.library;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    public interface OnEventListener {
        void onEvent(String event);
    }

    private static final CopyOnWriteArrayList<OnEventListener> listeners = new CopyOnWriteArrayList<>();

    public static void register(OnEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void unregister(OnEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Delivered at once, on the caller's thread, to every listener registered now.
     */
    public static void postEvent(String event) {
        for (OnEventListener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
