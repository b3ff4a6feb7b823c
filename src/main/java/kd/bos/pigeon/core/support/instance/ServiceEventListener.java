package kd.bos.pigeon.core.support.instance;

/**
 * Told of each UP and DOWN event that ServiceEventManager fires.
 */
public interface ServiceEventListener {

	void onServiceEvent(ServiceEvent serviceEvent, ServiceInfo serviceInfo);
}
