package kd.bos.framework.zoowhisper;

/**
 * Stand-in for the platform's registry listener: told of a child node created or changed, with
 * its data, and of one deleted, with null.
 */
public interface NodeChangeListener {

    void onChange(String key, String value);
}
