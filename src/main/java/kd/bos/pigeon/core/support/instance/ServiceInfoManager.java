/*
 * Keeps, for service calls, a view of which cluster instances can currently be reached over RPC,
 * built from the node data returned by ClusterInstances and refreshed when ZooKeeper reports a
 * node change. Every rebuild runs as a task on the single-thread pipe pool. Each rebuild parses
 * the nodes, drops filtered ones, probes each remaining instance with a socket connect plus a ping
 * call, and then swaps two fresh maps (by instance id and by app id) into atomic references, so
 * readers see either the old view or the new one. Unreachable instances are retried by a
 * self-requeueing background check. Changes between the old and new views are published as UP/DOWN
 * service events on a separate two-thread pool.
 */
package kd.bos.pigeon.core.support.instance;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.support.PigeonRequestContextUtil;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CoreConstants;
import kd.bos.util.JSONUtils;
import kd.bos.util.LRUCacheMap;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * ServiceInfo管理类
 *
 */
public class ServiceInfoManager {

	private static final Log LOGGER = LogFactory.getLog(ServiceInfoManager.class);
	/**
	 * Two-thread pool used only to fire UP/DOWN service events, so slow listeners do not hold up
	 * the pipe.
	 */
	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("PigeonServiceInfoManagerThread-", 2);
	/**
	 * The "pipe": created with one thread, so initialisation, refreshes and background checks
	 * queued on it run one at a time in queue order, and the shared maps below are only rebuilt
	 * there.
	 */
	private static final ThreadPool serviceInfoChangeThreadPool = ThreadPools.newFixedThreadPool("PigeonServiceInfoChange-", 1);
	//实例id与网络可达serviceInfo的映射
	private static final AtomicReference<Map<String, ServiceInfo>> instanceId2serviceInfoMap = new AtomicReference<>(new ConcurrentHashMap<>());
	//应用id与网络可达serviceInfo set的映射
	private static final AtomicReference<Map<String, Set<ServiceInfo>>> appId2serviceInfoSetMap = new AtomicReference<>(new ConcurrentHashMap<>());
	//缓存serviceRpc没错的实例
	private static final LRUCacheMap<String,Boolean> instanceId2ServiceRpcStatus = new LRUCacheMap<>(500);
	//缓存已下线的实例
	private static final LRUCacheMap<String,Boolean> downInstanceIdCache = new LRUCacheMap<>(500);
	//后台检测netTest服务集合
	private static final Map<String,ServiceInfo> backgroundCheckServiceInfoMap = new ConcurrentHashMap<>();
	/**
	 * Remaining background check rounds; reset to 300 whenever unreachable instances are found,
	 * and decremented once per round.
	 */
	private static final AtomicInteger backgroundCheckTimes = new AtomicInteger();

	/**
	 * Set as a side effect of getAllOriginServiceInfos when the local instance id is among the
	 * parsed nodes; the probes treat this instance as always reachable.
	 */
	private static ServiceInfo currServiceInfo;
	/**
	 * Guards initServiceInfoObserver so the watch is added and the first load runs at most once
	 * per process.
	 */
	private static final AtomicBoolean isServiceObserverInit = new AtomicBoolean(false);
	/**
	 * Throttle token for asyncNotifyUpdateServiceInfo: each call takes the next value, and only
	 * the task holding the latest value does the refresh.
	 */
	private static final AtomicInteger onChangeCount = new AtomicInteger();

	/**
	 * The watch is registered before the first load, so node events that arrive meanwhile queue
	 * refreshes on the pipe behind the running initialisation rather than racing it; the caller
	 * blocks until initServiceInfo has finished.
	 */
	public static void initServiceInfoObserver(){
		// init observer
		if(isServiceObserverInit.compareAndSet(false, true)){
			ZooEventifyCenter messageCenter = ZooEventifyCenterFactory.getMessageCenter();
			messageCenter.addWatch("configUrl", CoreConstants.MONITORROOTPATH, new PigeonNodeChangeListener());
			syncRunInPipe(ServiceInfoManager::initServiceInfo);
		}
	}

	/**
	 * Turns each node event into an entry in the down cache and an unthrottled refresh with
	 * service events enabled; the down cache is what makes getAllOriginServiceInfos and the
	 * first-init probe loops drop that instance.
	 */
	static class PigeonNodeChangeListener implements NodeChangeListener {
		@Override
		public void onChange(String key, String value) {
			boolean down = false;
			if(StringUtils.isEmpty(value)){
				down = true;
			}
			LOGGER.info("onChange {} {}", key, down?"down":"update");
			// key的格式如"127.0.0.1(instance)"，取括号前的部分作为实例id
			String instanceId = key.split("\\(")[0];
			// A non-empty value clears any earlier down mark, so an instance that comes back is
			// parsed again on the next refresh.
			if (down) downInstanceIdCache.put(instanceId,true);
			else downInstanceIdCache.remove(instanceId);
			runInPipe(() -> updateServiceInfo(true));
		}
	}

	/**
	 * 同步刷新方法
	 * @param notifyServiceEventEnable 是否发布服务事件通知
	 */
	public static void syncNotifyUpdateServiceInfo(boolean notifyServiceEventEnable) {
		syncRunInPipe(() -> updateServiceInfo(notifyServiceEventEnable));
	}

	/**
	 * 外部异步刷新方法，该方法在内部做了一个节流操作
	 * 高频重复的调用，在执行时只处理最后一次的方法调用
	 * @param notifyServiceEventEnable 是否发布服务事件通知
	 */
	public static void asyncNotifyUpdateServiceInfo(boolean notifyServiceEventEnable) {
		// Worked example: three quick calls take tokens 1, 2 and 3 and queue three tasks; if none
		// has run yet, tasks 1 and 2 see the counter at 3 and do nothing, and only task 3
		// refreshes. A task that runs before the next call has taken its token still refreshes.
		int flag = onChangeCount.incrementAndGet();
		runInPipe(() -> {
			if (flag == onChangeCount.get()) {
				updateServiceInfo(notifyServiceEventEnable);
			}
		});
	}

	/**
	 * 线程池异步执行
	 * @param runnable 方法
	 */
	private static void runInPipe(Runnable runnable) {
		// Fire-and-forget: the caller does not wait, and an exception thrown by the task is not
		// surfaced here.
		serviceInfoChangeThreadPool.execute(runnable);
	}

	/**
	 * 为了等待进程内init方法执行完毕再继续执行
	 * @param runnable runnable
	 */
	private static void syncRunInPipe(Runnable runnable) {
		// Waits for the task's completion; any failure or interruption while waiting is swallowed,
		// so callers cannot tell whether the task succeeded.
		Future<Boolean> future = serviceInfoChangeThreadPool.submit(() -> {
			runnable.run();
			return true;
		});

		try {
			future.get();
		} catch (Exception e) {
			//ignore
		}
	}

	/**
	 * Runs on the pipe thread. A null result means parsing failed, and in that case the maps stay
	 * empty.
	 */
	private static void initServiceInfo() {
		LOGGER.info("initServiceInfo start");
		//获取ZK所有实例的服务数据
		Map<String, ServiceInfo> allOriginServiceInfos = getAllOriginServiceInfos();
		if (allOriginServiceInfos == null) {
			return;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getAllOriginServiceInfos,allOriginServiceInfos:{}", allOriginServiceInfos);
		}

		serviceInfoFirstInit(allOriginServiceInfos);
		// Queued behind this task, so the follow-up refresh starts only after the first maps are
		// published; it re-probes instances the bounded first-init loops gave up on and fires UP
		// events for all of them, since the old view is compared against the new one.
		asyncNotifyUpdateServiceInfo(true);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("initServiceInfo,appId2serviceInfoSetMap:{}", appId2serviceInfoSetMap);
		}
		LOGGER.info("initServiceInfo end");
	}

	/**
	 * 获取ZK所有实例的服务数据
	 * @return originServiceInfos
	 */
	private static Map<String, ServiceInfo> getAllOriginServiceInfos() {
		// Any exception, including a node value that JSON cannot parse or a null map, makes the
		// whole load return null instead of a partial map.
		Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
		try {
			Map<String, ServiceInfo> innerMap = new ConcurrentHashMap<>();
			for (Map.Entry<String, String> entry : nodesMap.entrySet()) {
				// An empty node is a down instance, as in PigeonNodeChangeListener, and has nothing
				// to parse.
				if (StringUtils.isEmpty(entry.getValue())) {
					continue;
				}
				// Node values are cast to ServiceInfo by JSON. An instance is skipped when the
				// local server is standalone or clustered and the IP is not this host's, when it
				// is marked down, when it is a gateway, or when it has no RPC port.
				ServiceInfo tempServiceInfo = JSONUtils.cast(entry.getValue(), ServiceInfo.class, true);
				//单机集群判断ip
				if (((PigeonConstant.LOCAL_SERVER_STANDALONE || PigeonConstant.LOCAL_SERVER_CLUSTER)
						&& !NetAddressUtils.getLocalIpAddress().equals(tempServiceInfo.getIp()))
                        || downInstanceIdCache.containsKey(tempServiceInfo.getInstanceId())
                        || tempServiceInfo.isGateWay()
                        || StringUtils.isEmpty(tempServiceInfo.getRpcPort())) {
					continue;
				}
				innerMap.put(tempServiceInfo.getInstanceId(), tempServiceInfo);
				if (tempServiceInfo.getInstanceId().equals(Instance.getInstanceId())) {
					currServiceInfo = tempServiceInfo;
				}
			}
			return innerMap;
		} catch (Exception e) {
			LOGGER.error("getAllOriginServiceInfos error", e);
			return null;
		}
	}

	/**
	 * 首次服务初始化
	 * @param innerInstanceId2serviceInfoMap innerInstanceId2serviceInfoMap
	 */
	private static void serviceInfoFirstInit(Map<String, ServiceInfo> innerInstanceId2serviceInfoMap) {
		// Builds into a new map and publishes only at the end, so readers never see a half-probed
		// view during the possibly long first init.
		Map<String, ServiceInfo> newInstanceId2serviceInfoMap = new ConcurrentHashMap<>();
		//先初始化PIGEON的服务信息
		pigeonServiceInfoFirstInit(newInstanceId2serviceInfoMap, innerInstanceId2serviceInfoMap, Instance.isAppSplit());
		//再初始化非PIGEON的服务信息
		executionServiceInfoFirstInit(newInstanceId2serviceInfoMap, innerInstanceId2serviceInfoMap, Instance.isAppSplit(), Instance.getInstanceId());
		Map<String, Set<ServiceInfo>> newAppId2serviceInfoSetMap = new ConcurrentHashMap<>();
		parseServiceInfoAppIds(newInstanceId2serviceInfoMap, newAppId2serviceInfoSetMap, Instance.isAppSplit());
		instanceId2serviceInfoMap.set(newInstanceId2serviceInfoMap);
		appId2serviceInfoSetMap.set(newAppId2serviceInfoSetMap);
	}

	/**
	 * 解析ServiceInfo的appId
	 * @param newInstanceId2serviceInfoMap newInstanceId2serviceInfoMap
	 * @param newAppId2serviceInfoSetMap newAppId2serviceInfoSetMap
	 * @param isAppSplit 动静分离
	 */
	private static void parseServiceInfoAppIds(Map<String, ServiceInfo> newInstanceId2serviceInfoMap, Map<String, Set<ServiceInfo>> newAppId2serviceInfoSetMap,
			boolean isAppSplit) {
		// With app split, each instance is indexed under every app id it declares, so one instance
		// can sit in several sets and an instance with null appIds in none. Without it, every
		// instance goes under the single key "all", which getServiceInfoSetByAppId callers must
		// then use.
		if (isAppSplit) {
			for (Map.Entry<String, ServiceInfo> entry : newInstanceId2serviceInfoMap.entrySet()) {
				ServiceInfo tempServiceInfo = entry.getValue();
				String[] tempAppIdArray = tempServiceInfo.getAppIds();
				if (tempAppIdArray != null) {
					for (String tempAppId : tempAppIdArray) {
						// The per-app sets are plain HashSets; they are filled here before the map
						// is published and not changed after.
						Set<ServiceInfo> tempServiceInfoSet = newAppId2serviceInfoSetMap.computeIfAbsent(tempAppId, key -> new HashSet<>());
						tempServiceInfoSet.add(tempServiceInfo);
					}
				}
			}
		} else {
			for (Map.Entry<String, ServiceInfo> entry : newInstanceId2serviceInfoMap.entrySet()) {
				ServiceInfo tempServiceInfo = entry.getValue();
				Set<ServiceInfo> tempServiceInfoSet = newAppId2serviceInfoSetMap.computeIfAbsent("all", key -> new HashSet<>());
				tempServiceInfoSet.add(tempServiceInfo);
			}
		}
	}

	/**
	 * pigeon服务首次初始化，等待至少选举从机的数量
	 * @param newInstanceId2serviceInfoMap newInstanceId2serviceInfoMap
	 * @param innerInstanceId2serviceInfoMap innerInstanceId2serviceInfoMap
	 * @param isAppSplit 动静分离
	 */
	private static void pigeonServiceInfoFirstInit(Map<String, ServiceInfo> newInstanceId2serviceInfoMap, Map<String, ServiceInfo> innerInstanceId2serviceInfoMap,
			boolean isAppSplit) {
		// A slave number below 1 skips the pigeon wait entirely; such instances are then reached
		// only through the later async refresh, or through the execution pass when app split is
		// off.
		int slaveNum = PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE;
		if (slaveNum < 1) {
			return;
		}
		Set<ServiceInfo> pigeonServiceInfoSet = new HashSet<>(innerInstanceId2serviceInfoMap.size());
		// With app split only instances declaring the "pigeon" app id qualify; without it every
		// parsed instance, including this one, is treated as a pigeon candidate.
		if (isAppSplit) {
			for (Map.Entry<String,ServiceInfo> tempEntry : innerInstanceId2serviceInfoMap.entrySet()) {
				ServiceInfo tempServiceInfo = tempEntry.getValue();
				if (tempServiceInfo.getAppIds() != null
                        && tempServiceInfo.getAppIds().length > 0
                        && Arrays.asList(tempServiceInfo.getAppIds()).contains("pigeon")) {
					pigeonServiceInfoSet.add(tempServiceInfo);
				}
			}
		} else {
			for (Map.Entry<String,ServiceInfo> tempEntry : innerInstanceId2serviceInfoMap.entrySet()) {
				ServiceInfo tempServiceInfo = tempEntry.getValue();
				pigeonServiceInfoSet.add(tempServiceInfo);
			}
		}
		if (pigeonServiceInfoSet.size() == 0) {
			return;
		}
		// Allows 60 probe rounds, about 30 s of parking at 500 ms between rounds.
		pigeonRpcAvailableFirstInit(newInstanceId2serviceInfoMap, pigeonServiceInfoSet, slaveNum, 60);
	}

	/**
	 * Pigeon RPC服务首次时，添加到状态可用的实例中
	 *  直到全部实例可用或下线，或已发现指定数量的可用实例且达到最大查找次数
	 * @param newInstanceId2serviceInfoMap newInstanceId2serviceInfoMap
	 * @param pigeonServiceInfoSet pigeonServiceInfoSet
	 * @param slaveNum 最少数量
	 * @param maxSlaveWaitTime 最大从机查找次数
	 */
	private static void pigeonRpcAvailableFirstInit(Map<String, ServiceInfo> newInstanceId2serviceInfoMap, Set<ServiceInfo> pigeonServiceInfoSet,
			int slaveNum, int maxSlaveWaitTime) {
		int netAvailablePigeonSize = 0;
		int currWaitTime = 0;
		// The loop ends when no candidates remain, or when at least slaveNum were found and the 60
		// rounds are used. Example: slaveNum 2, two instances answer in round 1, one never answers
		// and is never marked down — the loop keeps probing it until round 60 ends.
		while (!pigeonServiceInfoSet.isEmpty()
                && (netAvailablePigeonSize < slaveNum || currWaitTime < maxSlaveWaitTime)) {
			Iterator<ServiceInfo> iterator = pigeonServiceInfoSet.iterator();
			while (iterator.hasNext()) {
				ServiceInfo tempServiceInfo = iterator.next();
				if (rpcPortNetTest(tempServiceInfo)) {
					iterator.remove();
					netAvailablePigeonSize++;
					newInstanceId2serviceInfoMap.put(tempServiceInfo.getInstanceId(), tempServiceInfo);
				} else {
					// An instance that fails the probe but has been reported down is dropped so it
					// no longer keeps the loop running.
					Boolean isdown = downInstanceIdCache.getOrDefault(tempServiceInfo.getInstanceId(),false);
					if (Boolean.TRUE.equals(isdown)) {
						iterator.remove();
					}
				}
			}
			currWaitTime++;
			// No park after the last candidate is resolved, so a fully reachable cluster finishes
			// without delay.
			if (!pigeonServiceInfoSet.isEmpty()) {
				LockSupport.parkNanos(500000000L);
			}
		}
	}

	/**
	 * 非pigeon服务首次初始化
	 * @param newInstanceId2serviceInfoMap newInstanceId2serviceInfoMap
	 * @param innerInstanceId2serviceInfoMap innerInstanceId2serviceInfoMap
	 * @param isAppSplit 动静分离
	 * @param instanceId instanceId
	 */
	private static void executionServiceInfoFirstInit(Map<String, ServiceInfo> newInstanceId2serviceInfoMap,
			Map<String, ServiceInfo> innerInstanceId2serviceInfoMap, boolean isAppSplit, String instanceId) {
		// Excludes this instance itself, and with app split also every pigeon instance, since
		// those were handled by the previous pass; instances with null or empty appIds are left
		// out under app split.
		Set<ServiceInfo> executionServiceInfoSet = new HashSet<>(innerInstanceId2serviceInfoMap.size());
		if (isAppSplit) {
			for (Map.Entry<String,ServiceInfo> tempEntry : innerInstanceId2serviceInfoMap.entrySet()) {
				ServiceInfo tempServiceInfo = tempEntry.getValue();
				if (!tempServiceInfo.getInstanceId().equals(instanceId) && tempServiceInfo.getAppIds() != null
						&& tempServiceInfo.getAppIds().length > 0 && !Arrays.asList(tempServiceInfo.getAppIds()).contains("pigeon")) {
					executionServiceInfoSet.add(tempServiceInfo);
				}
			}
		} else {
			for (Map.Entry<String,ServiceInfo> tempEntry : innerInstanceId2serviceInfoMap.entrySet()) {
				ServiceInfo tempServiceInfo = tempEntry.getValue();
				if (!tempServiceInfo.getInstanceId().equals(instanceId)) {
					executionServiceInfoSet.add(tempServiceInfo);
				}
			}
		}
		//最多尝试10次发现服务可用状态的实例信息
		executionRpcAvailableFirstInit(newInstanceId2serviceInfoMap, executionServiceInfoSet, 10);
	}

	/**
	 * Execution RPC服务首次时，添加到状态可用的实例中
	 *  最多查找maxSlaveWaitTime次，每次间隔500ms
	 * @param newInstanceId2serviceInfoMap newInstanceId2serviceInfoMap
	 * @param executionServiceInfoSet executionServiceInfoSet
	 * @param maxSlaveWaitTime 最大从机查找次数
	 */
	private static void executionRpcAvailableFirstInit(Map<String, ServiceInfo> newInstanceId2serviceInfoMap, Set<ServiceInfo> executionServiceInfoSet,
			int maxSlaveWaitTime) {
		int currWaitTime = 0;
		// Unlike the pigeon loop there is no minimum count: it stops as soon as all candidates are
		// resolved or the round limit is hit.
		while (!executionServiceInfoSet.isEmpty()&& currWaitTime < maxSlaveWaitTime) {
			Iterator<ServiceInfo> iterator = executionServiceInfoSet.iterator();
			while (iterator.hasNext()) {
				ServiceInfo tempServiceInfo = iterator.next();
				if (rpcPortNetTest(tempServiceInfo)) {
					iterator.remove();
					newInstanceId2serviceInfoMap.put(tempServiceInfo.getInstanceId(), tempServiceInfo);
				} else {
					Boolean isdown = downInstanceIdCache.getOrDefault(tempServiceInfo.getInstanceId(),false);
					if (Boolean.TRUE.equals(isdown)) {
						iterator.remove();
					}
				}
			}
			currWaitTime++;
			if (!executionServiceInfoSet.isEmpty()) {
				LockSupport.parkNanos(500000000L);
			}
		}
	}

	/**
	 * 更新ServiceInfo数据，过滤出可用的。
	 * @param notifyServiceEventEnable 是否发布服务事件通知
	 */
	private static void updateServiceInfo(boolean notifyServiceEventEnable) {
		// Runs only on the pipe thread; any failure is logged and the current view is left as it
		// was.
		try {
			LOGGER.info("updateServiceInfo start");
			//获取ZK所有实例的服务数据
			Map<String, ServiceInfo> allOriginServiceInfos = getAllOriginServiceInfos();
			if (allOriginServiceInfos == null) {
				return;
			}
			// Copied before updateNetAvailable swaps in the new map, so the event diff compares
			// the previous view with the new one.
			Map<String, ServiceInfo> oldInstanceId2serviceInfoMap = new HashMap<>(instanceId2serviceInfoMap.get());
			updateNetAvailable(allOriginServiceInfos);
			if (notifyServiceEventEnable) {
				notifyServiceEvent(oldInstanceId2serviceInfoMap, instanceId2serviceInfoMap.get());
			}
		} catch (Exception e) {
			LOGGER.error("updateServiceInfo error", e);
		}
	}

	/**
	 * 更新ServiceInfo数据，过滤出网络可达的
	 */
	private static void updateNetAvailable(Map<String, ServiceInfo> innerInstanceId2serviceInfoMap) {
		try {
			Map<String, ServiceInfo> newInstanceId2serviceInfoMap = new ConcurrentHashMap<>();
			Map<String, Set<ServiceInfo>> newAppId2serviceInfoSetMap = new ConcurrentHashMap<>();
			// Works on a copy so reachable entries can be removed while iterating; whatever
			// remains afterwards is the unreachable set.
			Map<String, ServiceInfo> copyInnerInstanceId2serviceInfoMap = new HashMap<>(innerInstanceId2serviceInfoMap);
			Iterator<Map.Entry<String, ServiceInfo>> iterator = copyInnerInstanceId2serviceInfoMap.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String,ServiceInfo> tempEntry = iterator.next();
				String tempInstanceId = tempEntry.getKey();
				ServiceInfo tempServiceInfo = tempEntry.getValue();
				Boolean cacheStatus = instanceId2ServiceRpcStatus.get(tempInstanceId);
				// A cached true status skips the socket and ping probe entirely; the cache is only
				// cleared when notifyServiceEvent sees the instance go down.
				if (cacheStatus!=null&&cacheStatus||rpcPortNetTest(tempServiceInfo)) {
					newInstanceId2serviceInfoMap.put(tempInstanceId, tempServiceInfo);
					iterator.remove();
				}
			}

			if (!copyInnerInstanceId2serviceInfoMap.isEmpty()) {
				// Unreachable instances are left out of the new view here and handed to the
				// background check, which triggers another refresh once they respond.
				netErrorServiceInfoHandle(copyInnerInstanceId2serviceInfoMap);
			}
			parseServiceInfoAppIds(newInstanceId2serviceInfoMap, newAppId2serviceInfoSetMap, Instance.isAppSplit());
			instanceId2serviceInfoMap.set(newInstanceId2serviceInfoMap);
			appId2serviceInfoSetMap.set(newAppId2serviceInfoSetMap);
		} catch (Exception e) {
			LOGGER.error("updateNetAvailableServiceError", e);
		}
	}

	/**
	 * 网络不可达的服务信息处理
	 * @param copyInnerInstanceId2serviceInfoMap 网络不可达的服务信息列表
	 */
	private static void netErrorServiceInfoHandle(Map<String, ServiceInfo> copyInnerInstanceId2serviceInfoMap) {
		LOGGER.info("net check error, delay check again. instanceIds:{}", copyInnerInstanceId2serviceInfoMap.keySet());
		// Each call replaces the background set and restarts the budget, so only the latest set of
		// unreachable instances is retried; 300 rounds with a 500 ms park means at least about 150
		// s of retries.
		backgroundCheckTimes.set(300);
		backgroundCheckServiceInfoMap.clear();
		backgroundCheckServiceInfoMap.putAll(copyInnerInstanceId2serviceInfoMap);
		notifyCheckNetAvailableBackground();
	}

	/**
	 * 通知后台方法进行rpc检测
	 */
	private static void notifyCheckNetAvailableBackground() {
		//唤醒执行检测网络是否可达的任务
		if (backgroundCheckTimes.get() < 0) {
			return;
		}
		runInPipe(ServiceInfoManager::checkNetAvailableBackground);
	}

	/**
	 * 后台检测ServiceRpc是否可达
	 */
	private static void checkNetAvailableBackground() {
		//计数，循环执行几次检测，可以设置最多多久后不继续检测
		if(backgroundCheckTimes.decrementAndGet() < 0) return;//检测次数用完后就结束检测
		try {
			Set<String> keySet = backgroundCheckServiceInfoMap.keySet();
			if (keySet.isEmpty()) {
				return;
			}
			// Iterates a live key view of a concurrent map, so removing the current key inside the
			// loop is allowed.
			for (String tempInstanceId : keySet) {
				ServiceInfo tempServiceInfo = backgroundCheckServiceInfoMap.get(tempInstanceId);
				if (tempServiceInfo == null) {
					continue;
				}
				Boolean isdown = downInstanceIdCache.getOrDefault(tempInstanceId,false);
				Boolean cacheStatus = instanceId2ServiceRpcStatus.getOrDefault(tempInstanceId,false);
				//已下线或已可达的实例不再继续检测，并刷新服务信息
				if (isdown || cacheStatus || rpcPortNetTest(tempServiceInfo)) {
					backgroundCheckServiceInfoMap.remove(tempInstanceId);
					asyncNotifyUpdateServiceInfo(true);
				}
			}
			if (!backgroundCheckServiceInfoMap.isEmpty()) {
				// Parks on the pipe thread itself, so other pipe tasks wait up to 500 ms behind
				// this round.
				LockSupport.parkNanos(500000000L);
			}
			if (!backgroundCheckServiceInfoMap.isEmpty()) {
				// Requeues rather than loops, letting refresh tasks queued meanwhile run between
				// rounds; such a refresh may replace the set and reset the budget.
				notifyCheckNetAvailableBackground();
			}
		} catch (Exception e) {
			LOGGER.error("checkNetAvailableBackgroundError", e);
		}
	}

	/**
	 * rpc端口连通测试
	 * @param serviceInfo serviceInfo
	 * @return boolean
	 */
	static boolean rpcPortNetTest(ServiceInfo serviceInfo) {
		// This instance counts as reachable without any network call.
		if (currServiceInfo!= null
                && Objects.equals(serviceInfo.getInstanceId(), currServiceInfo.getInstanceId())) {
			return true;
		}
		boolean flag = false;
		if (!StringUtils.isEmpty(serviceInfo.getRpcPort())) {
			// Connects with a 1000 ms timeout, then sends the ping while the socket is still open;
			// a port that is not a number, a refused connection or a ping failure all leave the
			// result false.
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(serviceInfo.getIp(), Integer.parseInt(serviceInfo.getRpcPort())),1000);
				try {
					if (pingPongTest(serviceInfo.getIp(), serviceInfo.getRpcPort(), serviceInfo.getInstanceId())) {
						flag = true;
						// Only a successful ping is cached, so later refreshes skip probing this
						// instance.
						instanceId2ServiceRpcStatus.put(serviceInfo.getInstanceId(),true);
					}
				} catch (Exception e) {
					// ignore
				}
			} catch (Exception e) {
				//ignore
			}
			// Logged only when a port is present; an instance with no port returns false without
			// logging.
			LOGGER.info("rpcPortNetTest {}:{} {}:{}", flag?"ok":"error", serviceInfo.getInstanceId(), serviceInfo.getIp(), serviceInfo.getRpcPort());
		}
		return flag;
	}

	/**
	 * ping pong测试
	 * @param ip ip
	 * @param rpcPort rpcPort
	 * @param instanceId instanceId
	 * @return boolean
	 */
	public static boolean pingPongTest(String ip, String rpcPort, String instanceId) {
		// Same self shortcut as rpcPortNetTest, since this method is also public.
		if (currServiceInfo!= null && Objects.equals(instanceId, currServiceInfo.getInstanceId())) {
			return true;
		}
		boolean flag = false;
		try {
			// A request context is created before the remote call; the instance id goes as the
			// ping argument and only the reply "pong" counts as success.
			PigeonRequestContextUtil.createRpcRequestContext();
			Object pingResult = EndPointInvokeServiceHelper.invoke(ip, rpcPort,
					"kd.bos.pigeon.elect.ElectorService", "ping", new Object[] {instanceId});
			if (pingResult != null && pingResult.toString().equals("pong")) {
				flag = true;
			}
		} catch (Exception e) {
			//ignore
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ping-pong test {}:{} {}", flag?"ok":"error", instanceId, ip + ":" + rpcPort);
		}
		return flag;
	}

	/**
	 * 服务事件通知
	 */
	private static void notifyServiceEvent(Map<String, ServiceInfo> oldInnerInstanceId2serviceInfoMap, Map<String, ServiceInfo> newInnerInstanceId2serviceInfoMap) {
		// Both key sets are views; the new map is not changed after publication and the old one is
		// a private copy, so the differences are stable.
		Set<String> newInstanceIdSet = newInnerInstanceId2serviceInfoMap.keySet();
		Set<String> oldInstanceIdSet = oldInnerInstanceId2serviceInfoMap.keySet();
		Set<String> downInstanceIdSet = oldInstanceIdSet.stream()
                .filter(e -> !newInstanceIdSet.contains(e))
                .collect(Collectors.toCollection(HashSet::new));
		if (!downInstanceIdSet.isEmpty()) {
			for (String tempInstanceId : downInstanceIdSet) {
				// Fires DOWN with the old entry, since the instance is absent from the new map.
				threadPool.execute(() -> ServiceEventManager.fireServiceEvent(ServiceEvent.DOWN, oldInnerInstanceId2serviceInfoMap.get(tempInstanceId)));
				// Clearing the cached status makes the instance go through a full probe if it
				// appears again.
				instanceId2ServiceRpcStatus.remove(tempInstanceId);
			}
		}
		Set<String> upInstanceIdSet = newInstanceIdSet.stream().filter(e -> !oldInstanceIdSet.contains(e)).collect(Collectors.toCollection(HashSet::new));
		if (!upInstanceIdSet.isEmpty()) {
			for (String tempInstanceId : upInstanceIdSet) {
				// Example: old {a, b}, new {b, c} gives DOWN for a and UP for c, while b fires
				// nothing.
				threadPool.execute(() -> ServiceEventManager.fireServiceEvent(ServiceEvent.UP, newInnerInstanceId2serviceInfoMap.get(tempInstanceId)));
			}
		}
	}

	public static Set<ServiceInfo> getServiceInfoSetByAppId(String appId) {
		// Returns null when no instance is indexed under the key; without app split the only key
		// is "all".
		return appId2serviceInfoSetMap.get().get(appId);
	}

	public static ServiceInfo getServiceInfoByInstanceId(String instanceId) {
		// Reads the current published view; null for unknown instances and for ones not reachable
		// at the last refresh.
		return instanceId2serviceInfoMap.get().get(instanceId);
	}

	public static ServiceInfo getCurrServiceInfo() {
		return currServiceInfo;
	}

	/**
	 * Returns a fresh set built from the current view, so callers can change it without affecting
	 * the shared maps.
	 */
	public static Set<ServiceInfo> getCopyAllServiceInfoSet() {
		Map<String, ServiceInfo> infoMap = instanceId2serviceInfoMap.get();
		Set<ServiceInfo> allServiceInfoSet = new HashSet<>(infoMap.size() * 2);
		Collection<ServiceInfo> serviceInfoCollection = infoMap.values();
		allServiceInfoSet.addAll(serviceInfoCollection);
		return allServiceInfoSet;
	}

}
