package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;

/**
 * Request context helpers for pigeon's own threads.
 */
public class PigeonRequestContextUtil {

	/**
	 * Pigeon's pool threads carry no request context, and an RPC call needs one: this puts one
	 * on the current thread when it has none.
	 */
	public static void createRpcRequestContext() {
		if (RequestContext.get() == null) {
			RequestContext.set(new RequestContext());
		}
	}
}
