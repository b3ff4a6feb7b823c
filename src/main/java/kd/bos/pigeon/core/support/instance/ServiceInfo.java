/*
 * Plain bean for one instance's registry entry. The keys that PigeonExample.serviceInfoJson writes
 * match these property names. That method quotes the port, and the port is held here as a string.
 * gateWay is a flag that the example's JSON does not set.
 */
package kd.bos.pigeon.core.support.instance;

/**
 * What an instance's node in the registry holds, as JSON.
 */
public class ServiceInfo {

	private String instanceId;
	private String ip;
	private String rpcPort;
	private boolean gateWay;
	/**
	 * The apps this instance serves; the example node lists one.
	 */
	private String[] appIds;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getRpcPort() {
		return rpcPort;
	}

	public void setRpcPort(String rpcPort) {
		this.rpcPort = rpcPort;
	}

	public boolean isGateWay() {
		return gateWay;
	}

	public void setGateWay(boolean gateWay) {
		this.gateWay = gateWay;
	}

	public String[] getAppIds() {
		return appIds;
	}

	public void setAppIds(String[] appIds) {
		this.appIds = appIds;
	}
}
