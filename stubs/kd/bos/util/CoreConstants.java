package kd.bos.util;

/**
 * Stand-in for the platform's constants.
 */
public class CoreConstants {

    /**
     * The registry path under which every instance keeps its node.
     */
    public static final String MONITORROOTPATH = "/monitor/instances";
}
