package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the platform's configuration: the platform mirrors its configuration into the
 * JVM's system properties, so values are read from there, and pushChange plays the
 * configuration centre pushing a change.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return Long.getLong(key, defaultValue);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Sets the system property, then tells the key's listeners.
     */
    public static void pushChange(String key, String newValue) {
        System.setProperty(key, newValue);
        for (ConfigurationChangeListener listener : listeners.getOrDefault(key, Collections.emptyList())) {
            listener.onChange(key, newValue);
        }
    }
}
