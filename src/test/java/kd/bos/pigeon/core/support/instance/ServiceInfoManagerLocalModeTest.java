/*
 * Checks local mode, where the debug tag and this machine's address are set as system properties:
 * the manager should keep the instances registered under that address and leave out the one under
 * another address.
 */
package kd.bos.pigeon.core.support.instance;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.pigeon.PigeonExample;
import kd.bos.service.invoke.endpoint.EndPointInvokeServer;

/**
 * In local mode (the debug tag set), only the nodes of this machine's address count.
 */
public class ServiceInfoManagerLocalModeTest {

	@Test
	public void localModeLeavesOutNodesOfAnotherIp() throws Exception {
		// These properties are set before the observer is initialised and the view refreshed
		// below.
		System.setProperty("mq.debug.queue.tag", "dev");
		System.setProperty("localIp", "127.0.0.1");
		System.setProperty("instanceId", "self");
		PigeonExample.startRegistry();
		PigeonExample.register("self", PigeonExample.serviceInfoJson("self", "127.0.0.1", new EndPointInvokeServer("127.0.0.1", 0).getPort()));
		PigeonExample.register("near", PigeonExample.serviceInfoJson("near", "127.0.0.1", new EndPointInvokeServer("127.0.0.1", 0).getPort()));
		// far also gets a live server, so only its address sets it apart from near.
		PigeonExample.register("far", PigeonExample.serviceInfoJson("far", "127.0.0.2", new EndPointInvokeServer("127.0.0.2", 0).getPort()));

		ServiceInfoManager.initServiceInfoObserver();
		ServiceInfoManager.syncNotifyUpdateServiceInfo(false);
		assertEquals(new HashSet<>(Arrays.asList("self", "near")), ServiceInfoManagerTest.reachableIds());
	}
}
