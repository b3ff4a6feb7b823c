package kd.bos.pigeon.core.support.instance;

/**
 * An instance became reachable (UP) or left the cluster view (DOWN).
 */
public enum ServiceEvent {
	UP,
	DOWN
}
