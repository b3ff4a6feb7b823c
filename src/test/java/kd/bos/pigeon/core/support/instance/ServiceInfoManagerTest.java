/*
 * Tests how ServiceInfoManager builds and keeps its view of registered instances. A class-wide
 * setup starts the registry, names this process self, and attaches a listener that records events
 * into a shared queue. It then registers instances that should and should not be kept, and only
 * after that initialises the observer, once. The tests share that static view: they register ids
 * of their own and wait on the queue or poll the view, since updates arrive asynchronously.
 */
package kd.bos.pigeon.core.support.instance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.pigeon.PigeonExample;
import kd.bos.service.invoke.endpoint.EndPointInvokeServer;

public class ServiceInfoManagerTest {

	static final String IP = "127.0.0.1";
	/**
	 * Each entry reads TYPE:instanceId, such as UP:moving; all tests share the queue and it is
	 * never cleared.
	 */
	static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private static EndPointInvokeServer peer;

	@BeforeClass
	public static void startClusterAndInit() throws Exception {
		PigeonExample.startRegistry();
		// This is set before the observer starts, so the instance registered as self is taken as
		// the current one.
		System.setProperty("instanceId", "self");
		ServiceEventManager.addServiceEventListener((event, serviceInfo) -> events.add(event + ":" + serviceInfo.getInstanceId()));
		PigeonExample.register("self", PigeonExample.serviceInfoJson("self", IP, new EndPointInvokeServer(IP, 0).getPort(), "pigeon"));
		peer = new EndPointInvokeServer(IP, 0);
		// The replace puts an unrecognised field at the front of the JSON; peer is still expected
		// to be kept.
		PigeonExample.register("peer", PigeonExample.serviceInfoJson("peer", IP, peer.getPort(), "app1").replace("{", "{\"unknown\":1,"));
		// An instance flagged gateWay is expected to be left out even though its server answers.
		PigeonExample.register("gateway", PigeonExample.serviceInfoJson("gateway", IP, new EndPointInvokeServer(IP, 0).getPort()).replace("{", "{\"gateWay\":true,"));
		PigeonExample.register("noport", "{\"instanceId\":\"noport\",\"ip\":\"" + IP + "\"}");
		// answers nothing, and its node is deleted once it is probed: the first init waits for it
		// until it is marked down
		ServerSocket leaving = new ServerSocket(0, 50, InetAddress.getByName(IP));
		String leavingPath = PigeonExample.register("leaving", PigeonExample.serviceInfoJson("leaving", IP, leaving.getLocalPort()));
		// After it drops the first connection and deletes the node, the thread keeps accepting and
		// dropping connections until accept throws, so later probes connect but get no answer.
		new Thread(() -> {
			try {
				leaving.accept().close();
				PigeonExample.registry().delete(leavingPath, -1);
				while (true) {
					leaving.accept().close();
				}
			} catch (Exception e) {
				// done
			}
		}).start();
		ServiceInfoManager.initServiceInfoObserver();
	}

	static Set<String> reachableIds() {
		return ServiceInfoManager.getCopyAllServiceInfoSet().stream().map(ServiceInfo::getInstanceId).collect(Collectors.toSet());
	}

	/**
	 * All polls share one 15 second deadline, and each wait is cut to the time left. Events that
	 * do not match are taken off the queue and are lost to later waits.
	 */
	static void awaitEvent(String expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		String event;
		while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (event.equals(expected)) {
				return;
			}
		}
		fail("no event " + expected);
	}

	/**
	 * This makes at most 300 checks 50 ms apart, about 15 seconds, then one final assertion.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void initKeepsReachableInstancesOnly() {
		assertEquals("self", ServiceInfoManager.getCurrServiceInfo().getInstanceId());
		Set<String> reachableIds = reachableIds();
		assertTrue(reachableIds.contains("self"));
		assertTrue(reachableIds.contains("peer"));
		for (String leftOut : new String[]{"gateway", "noport", "leaving"}) {
			assertFalse(leftOut, reachableIds.contains(leftOut));
			assertNull(ServiceInfoManager.getServiceInfoByInstanceId(leftOut));
		}
		assertEquals(String.valueOf(peer.getPort()), ServiceInfoManager.getServiceInfoByInstanceId("peer").getRpcPort());
		// While appSplit is not true, every instance is grouped under the key all.
		assertTrue(ServiceInfoManager.getServiceInfoSetByAppId("all").contains(ServiceInfoManager.getServiceInfoByInstanceId("peer")));
	}

	@Test
	public void registryChangesFireDownAndUp() throws Exception {
		// A live server lets the instance answer, so its registration is expected to turn into an
		// UP event.
		EndPointInvokeServer server = new EndPointInvokeServer(IP, 0);
		String json = PigeonExample.serviceInfoJson("moving", IP, server.getPort());
		String path = PigeonExample.register("moving", json);
		awaitEvent("UP:moving");
		assertNotNull(ServiceInfoManager.getServiceInfoByInstanceId("moving"));

		PigeonExample.registry().delete(path, -1);
		awaitEvent("DOWN:moving");
		assertNull(ServiceInfoManager.getServiceInfoByInstanceId("moving"));

		path = PigeonExample.register("moving", json);
		awaitEvent("UP:moving");
		assertNotNull(ServiceInfoManager.getServiceInfoByInstanceId("moving"));

		// a node left with empty data is an instance that is down
		PigeonExample.registry().setData(path, new byte[0], -1);
		awaitEvent("DOWN:moving");
		assertNull(ServiceInfoManager.getServiceInfoByInstanceId("moving"));
	}

	@Test
	public void unansweredInstanceIsCheckedAgainInBackground() throws Exception {
		// Binding and then closing gives a free port with no listener when late is registered, so
		// the refresh leaves late out.
		ServerSocket reserved = new ServerSocket(0, 50, InetAddress.getByName(IP));
		int port = reserved.getLocalPort();
		reserved.close();
		PigeonExample.register("late", PigeonExample.serviceInfoJson("late", IP, port));
		ServiceInfoManager.syncNotifyUpdateServiceInfo(true);
		assertNull(ServiceInfoManager.getServiceInfoByInstanceId("late"));

		// No further refresh is called: once a server listens on the port, the manager is expected
		// to find it by itself and fire UP.
		new EndPointInvokeServer(IP, port);
		awaitEvent("UP:late");
		assertNotNull(ServiceInfoManager.getServiceInfoByInstanceId("late"));
	}

	@Test
	public void notifyUpdateRefreshesTheViewOnDemand() throws Exception {
		// With appSplit true the view is regrouped by app id: the all group goes away, peer sits
		// under app1 and self under pigeon.
		System.setProperty("appSplit", "true");
		ServiceInfoManager.syncNotifyUpdateServiceInfo(false);
		assertNull(ServiceInfoManager.getServiceInfoSetByAppId("all"));
		assertTrue(ServiceInfoManager.getServiceInfoSetByAppId("app1").contains(ServiceInfoManager.getServiceInfoByInstanceId("peer")));
		assertTrue(ServiceInfoManager.getServiceInfoSetByAppId("pigeon").contains(ServiceInfoManager.getCurrServiceInfo()));

		System.setProperty("appSplit", "false");
		// The asynchronous refresh returns before the view is rebuilt, so the test waits for the
		// all group to come back.
		ServiceInfoManager.asyncNotifyUpdateServiceInfo(false);
		await(() -> ServiceInfoManager.getServiceInfoSetByAppId("all") != null);
		assertNull(ServiceInfoManager.getServiceInfoSetByAppId("app1"));
	}

	@Test
	public void pingPongTestNeedsAnElectorServiceThatAnswers() throws Exception {
		assertTrue(ServiceInfoManager.pingPongTest(IP, String.valueOf(peer.getPort()), "peer"));
		// This socket accepts connections at the TCP level but never replies, so a connection
		// alone must not give true.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName(IP))) {
			assertFalse(ServiceInfoManager.pingPongTest(IP, String.valueOf(silent.getLocalPort()), "silent"));
		}
		ServerSocket unused = new ServerSocket(0, 50, InetAddress.getByName(IP));
		unused.close();
		assertFalse(ServiceInfoManager.pingPongTest(IP, String.valueOf(unused.getLocalPort()), "nobody"));
	}
}
