package kd.bos.instance;

/**
 * Stand-in for the platform's view of this instance, from the system properties instanceId and
 * appSplit.
 */
public class Instance {

    public static String getInstanceId() {
        return System.getProperty("instanceId");
    }

    /**
     * Whether the apps of the cluster are split among the instances.
     */
    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }
}
