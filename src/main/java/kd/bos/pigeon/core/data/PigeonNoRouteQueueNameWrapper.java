package kd.bos.pigeon.core.data;

/**
 * A queue of one app that has to-do messages waiting for a consumer.
 */
public class PigeonNoRouteQueueNameWrapper {

	private final String bizType;
	private final String appId;
	private final String queueName;

	public PigeonNoRouteQueueNameWrapper(String bizType, String appId, String queueName) {
		this.bizType = bizType;
		this.appId = appId;
		this.queueName = queueName;
	}

	public String getBizType() {
		return bizType;
	}

	public String getAppId() {
		return appId;
	}

	public String getQueueName() {
		return queueName;
	}
}
