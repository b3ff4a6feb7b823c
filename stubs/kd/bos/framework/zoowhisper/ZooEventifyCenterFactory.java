package kd.bos.framework.zoowhisper;

/**
 * Stand-in for the platform's factory of the registry's message centre.
 */
public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter messageCenter = new ZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return messageCenter;
    }
}
