package com.lormetia.music.utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Lets a listener travel in an Intent extra. Extras are copied, so the receiving activity would
 * get a copy of the listener, not the one the opening screen holds. proxy() keeps the live
 * listener here and returns a small Serializable stand-in that holds only a key; the stand-in's
 * action() is forwarded to the live listener, as long as it has not been released.
 */
public class ListenerProxyUtils {

    public interface Listener extends Serializable {
        void action(String value);
    }

    private static final HashMap<String, Listener> LIVE_LISTENERS = new HashMap<>();

    /**
     * Returns the stand-in to put into the Intent. Proxying the same listener again reuses its key.
     */
    public static Listener proxy(Listener listener) {
        String key = listener.getClass().getName() + "@" + System.identityHashCode(listener);
        synchronized (LIVE_LISTENERS) {
            LIVE_LISTENERS.put(key, listener);
        }
        return new Proxy(key);
    }

    /**
     * Forgets the live listener, e.g. when the screen that holds it is destroyed.
     */
    public static void release(Listener listener) {
        synchronized (LIVE_LISTENERS) {
            LIVE_LISTENERS.values().remove(listener);
        }
    }

    private static class Proxy implements Listener {
        private final String key;

        Proxy(String key) {
            this.key = key;
        }

        @Override
        public void action(String value) {
            Listener listener;
            synchronized (LIVE_LISTENERS) {
                listener = LIVE_LISTENERS.get(key);
            }
            if (listener != null) {
                listener.action(value);
            }
        }
    }
}
