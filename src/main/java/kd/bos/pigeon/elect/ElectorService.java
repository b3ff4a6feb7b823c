package kd.bos.pigeon.elect;

/**
 * The service that peers call by name over RPC to see that this instance answers.
 */
public class ElectorService {

	public String ping(String instanceId) {
		return "pong";
	}
}
