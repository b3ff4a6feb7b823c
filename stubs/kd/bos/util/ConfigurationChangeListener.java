package kd.bos.util;

/**
 * Stand-in for the platform's listener of configuration changes.
 */
public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
