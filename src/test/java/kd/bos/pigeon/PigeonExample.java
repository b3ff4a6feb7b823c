/*
 * Brings up an embedded ZooKeeper server in a temporary directory, an RPC server on a free port
 * and a registry node for this instance. It then walks the store helpers through creating tables,
 * storing a queue, storing and claiming messages and storing a to-do message. Last it starts
 * ServiceInfoManager and reads back what it found. The configUrl and instanceId properties are
 * set, and the node is registered, before ServiceInfoManager starts. The finally block closes the
 * registry client, the registry server and the RPC server even when a step throws.
 */
package kd.bos.pigeon;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.pigeon.core.constant.PigeonConstant;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.helper.QueueEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelper;
import kd.bos.pigeon.core.store.db.helper.QueueTodoMessageEntityHelper;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.service.invoke.endpoint.EndPointInvokeServer;
import kd.bos.util.CoreConstants;

/**
 * Plays the host platform's part for one instance: an embedded registry, this instance's RPC
 * server and node, and a store config; then runs the jobs of the helpers and of
 * ServiceInfoManager, printing what comes back. The arguments are message bodies to store.
 */
public class PigeonExample {

    /**
     * Vhost of every example row. The message-helper tests reuse it so that their vhost filters
     * match the rows that message builds.
     */
    public static final String VHOST = "example";

    /**
     * The tables of one store, on the database of routeKey.
     */
    public static class StoreDbConfig implements IStoreDbConfig {

        /**
         * The key that DBRoute.of resolves to a database. The helper tests append System.nanoTime
         * to give each test instance a route key of its own.
         */
        private final String routeKey;

        public StoreDbConfig(String routeKey) {
            this.routeKey = routeKey;
        }

        public String getRouteKey() {
            return routeKey;
        }

        public String getQueueTable() {
            return "T_PIGEON_QUEUE";
        }

        public String getQueueMessageTable() {
            return "T_PIGEON_QUEUE_MSG";
        }

        public String getQueueTodoMessageTable() {
            return "T_PIGEON_QUEUE_TODO_MSG";
        }

        public String bizType() {
            return "mq";
        }
    }

    /**
     * Starts a registry on a free loopback port and points the stand-ins at it.
     */
    public static ServerCnxnFactory startRegistry() throws Exception {
        // The one temporary directory serves as both the snapshot and the log directory of the
        // server.
        File dataDir = Files.createTempDirectory("pigeon-registry").toFile();
        // Port 0 lets the system pick a free port, and 100 caps client connections; getLocalPort
        // below reads the port actually bound.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 100);
        // 2000 is the tick time handed to the server, the unit its session timeouts are counted
        // in.
        factory.startup(new ZooKeeperServer(dataDir, dataDir, 2000));
        System.setProperty("configUrl", InetAddress.getLoopbackAddress().getHostAddress() + ":" + factory.getLocalPort());
        return factory;
    }

    public static ZooKeeper registry() {
        // Each call goes through the factory, so register and the finally block both reach the
        // client kept under configUrl.
        return ZooEventifyCenterFactory.getMessageCenter().getZooKeeper("configUrl");
    }

    /**
     * Registers an instance's node, named as the platform names it, and returns its path.
     */
    public static String register(String instanceId, String json) throws Exception {
        // Grows the parent path one segment at a time, because ZooKeeper creates a node only when
        // its parent exists. For a root of /a/b the loop creates /a, then /a/b.
        String parent = "";
        for (String part : CoreConstants.MONITORROOTPATH.substring(1).split("/")) {
            parent += "/" + part;
            try {
                // Each parent is persistent and empty. One that already exists raises
                // NodeExistsException, which is ignored.
                registry().create(parent, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // already there
            }
        }
        // Adds System.nanoTime in brackets, for example example-1(123456789), so two registrations
        // of one id get different paths.
        String path = CoreConstants.MONITORROOTPATH + "/" + instanceId + "(" + System.nanoTime() + ")";
        // Persistent, so the node stays until the registry server goes away; create returns the
        // full path it made.
        return registry().create(path, json.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    public static String serviceInfoJson(String instanceId, String ip, int rpcPort, String... appIds) {
        return "{\"instanceId\":\"" + instanceId + "\",\"ip\":\"" + ip + "\",\"rpcPort\":\"" + rpcPort + "\",\"appIds\":["
                + Arrays.stream(appIds).map(appId -> "\"" + appId + "\"").collect(Collectors.joining(",")) + "]}";
    }

    public static void main(String[] args) throws Exception {
        // Starts first, because it sets configUrl, which register and registry() need.
        ServerCnxnFactory registryServer = startRegistry();
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        // The same id as the node registered two lines below.
        System.setProperty("instanceId", "example-1");
        // Port 0 again picks a free port, and getPort puts the bound port into the node's JSON.
        EndPointInvokeServer rpcServer = new EndPointInvokeServer(ip, 0);
        register("example-1", serviceInfoJson("example-1", ip, rpcServer.getPort(), PigeonConstant.APPID));
        try {
            IStoreDbConfig config = new StoreDbConfig(PigeonConstant.STORE_ROUTEKEY_VALUE);

            // Tables are created before any insert; the helper tests show that a second initTable
            // on the same route leaves the table in place.
            QueueEntityHelper.initTable(config);
            QueueMessageEntityHelper.initTable(config);
            QueueTodoMessageEntityHelper.initTable(config);
            System.out.println("tables created on route " + config.getRouteKey());

            QueueEntity queue = new QueueEntity();
            queue.setId(1);
            queue.setVhost(VHOST);
            queue.setName("orders");
            queue.setRealName("example.orders");
            queue.setRegion("default");
            queue.setAppId(PigeonConstant.APPID);
            queue.setCreateTime(new Date());
            queue.setConsumerClass("example.OrderConsumer");
            // Id 1 and real name example.orders must not be in the table yet; the helper tests
            // show a repeat of either is refused with IllegalStateException.
            QueueEntityHelper.insert(config, queue);
            // Looked up by real name, not by the plain name orders.
            QueueEntity stored = QueueEntityHelper.query(config, "example.orders");
            System.out.println("queue: " + stored.getName() + " (" + stored.getRealName() + ") of vhost " + stored.getVhost());

            // With no arguments, two bodies are stored; ids run from 1 in argument order.
            List<String> bodies = args.length > 0 ? Arrays.asList(args) : Arrays.asList("hello", "world");
            for (int i = 0; i < bodies.size(); i++) {
                QueueMessageEntityHelper.insert(config, message(new QueueMessageEntity(), i + 1, bodies.get(i)));
            }
            // Up to 10 ready messages of queue orders, bodies included, earliest schedule first;
            // the null adds no instance filter.
            List<QueueMessageEntity> ready = QueueMessageEntityHelper.queryListForMsgdata(VHOST, config, 10, new String[]{"ready"}, "orders", null);
            for (QueueMessageEntity message : ready) {
                System.out.println("ready message " + message.getId() + ": " + new String(message.getMsgData(), StandardCharsets.UTF_8));
            }
            System.out.println("ready count: " + QueueMessageEntityHelper.count(VHOST, config, "orders", new String[]{"ready"}));
            List<Long> ids = ready.stream().map(QueueMessageEntity::getId).collect(Collectors.toList());
            // Moves the listed ids from ready to consuming and sets their instance to example-1.
            // The call returns how many rows changed, so it prints 2 with the default bodies, and
            // the consuming count then matches.
            System.out.println("moved to consuming: " + QueueMessageEntityHelper.updateList(config, ids, "consuming", new String[]{"ready"}, "example-1"));
            System.out.println("consuming count: " + QueueMessageEntityHelper.count(VHOST, config, "orders", new String[]{"consuming"}));

            // Id 100 is in the to-do table, apart from the message ids. Because message is
            // generic, it returns the QueueTodoMessageEntity it was given.
            QueueTodoMessageEntityHelper.insert(config, message(new QueueTodoMessageEntity(), 100, "later"));
            for (QueueTodoMessageEntity todo : QueueTodoMessageEntityHelper.queryList(VHOST, config, 10, new String[]{"ready"}, "orders")) {
                System.out.println("to-do message " + todo.getId() + " of queue " + todo.getQueueName());
            }

            // Runs after the node was registered, so the first read of the registry can see it.
            ServiceInfoManager.initServiceInfoObserver();
            // waits for the refresh that the first init queued, too
            ServiceInfoManager.syncNotifyUpdateServiceInfo(true);
            System.out.println("this instance: " + ServiceInfoManager.getCurrServiceInfo().getInstanceId());
            System.out.println("reachable instances: " + ServiceInfoManager.getCopyAllServiceInfoSet().stream()
                    .map(info -> info.getInstanceId() + "@" + info.getIp() + ":" + info.getRpcPort()).collect(Collectors.toList()));
            System.out.println("instances of all apps: " + ServiceInfoManager.getServiceInfoSetByAppId("all").size());
        } finally {
            // Closes the client before the server it talks to, then the RPC server.
            registry().close();
            registryServer.shutdown();
            rpcServer.close();
        }
    }

    /**
     * A ready message of the queue orders, created and scheduled now.
     */
    public static <T extends QueueMessageEntity> T message(T message, long id, String body) {
        // One Date for both createTime and schTime, so the message is due as soon as it is stored.
        Date now = new Date();
        message.setId(id);
        message.setVhost(VHOST);
        message.setQueueName("orders");
        message.setRegion("default");
        message.setAppId(PigeonConstant.APPID);
        // A single space until a claim writes the claiming instance's id.
        message.setInstanceId(" ");
        // Bodies are UTF-8 bytes, and the readers here decode them with the same charset.
        message.setMsgData(body.getBytes(StandardCharsets.UTF_8));
        message.setStatus("ready");
        message.setCreateTime(now);
        message.setSchTime(now);
        // Returns the argument itself, filled in, so a caller passing a subclass keeps its type.
        return message;
    }
}
