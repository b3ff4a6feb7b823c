/*
 * Keeps one process-wide list of listeners and calls each in turn, on the thread that fires, in
 * the order they were added. A listener that throws stops the loop, so later listeners miss that
 * event.
 */
package kd.bos.pigeon.core.support.instance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the service events of ServiceInfoManager to the listeners registered here.
 */
public class ServiceEventManager {

	/**
	 * Copy-on-write lets a listener be added while an event is firing; the running loop keeps
	 * seeing the list as it was when it began.
	 */
	private static final List<ServiceEventListener> listeners = new CopyOnWriteArrayList<>();

	public static void addServiceEventListener(ServiceEventListener listener) {
		listeners.add(listener);
	}

	public static void fireServiceEvent(ServiceEvent serviceEvent, ServiceInfo serviceInfo) {
		for (ServiceEventListener listener : listeners) {
			listener.onServiceEvent(serviceEvent, serviceInfo);
		}
	}
}
