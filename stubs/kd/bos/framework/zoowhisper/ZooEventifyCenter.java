package kd.bos.framework.zoowhisper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the platform's registry message centre, on ZooKeeper. urlKey names the system
 * property that holds the connect string; one client serves the whole process.
 */
public class ZooEventifyCenter {

    private ZooKeeper zooKeeper;

    public synchronized ZooKeeper getZooKeeper(String urlKey) {
        if (zooKeeper == null) {
            CountDownLatch connected = new CountDownLatch(1);
            String connectString = System.getProperty(urlKey);
            try {
                ZooKeeper zk = new ZooKeeper(connectString, 30000, event -> {
                    if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                        connected.countDown();
                    }
                });
                if (!connected.await(30, TimeUnit.SECONDS)) {
                    zk.close();
                    throw new IllegalStateException("registry not reached at " + connectString);
                }
                zooKeeper = zk;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return zooKeeper;
    }

    /**
     * Tells the listener of every child of path that is created, changed or deleted.
     */
    public void addWatch(String urlKey, String path, NodeChangeListener listener) {
        ZooKeeper zk = getZooKeeper(urlKey);
        try {
            zk.addWatch(path, event -> {
                String nodePath = event.getPath();
                if (nodePath == null || !nodePath.startsWith(path + "/") || nodePath.indexOf('/', path.length() + 1) >= 0) {
                    return;
                }
                String key = nodePath.substring(path.length() + 1);
                switch (event.getType()) {
                    case NodeCreated:
                    case NodeDataChanged:
                        listener.onChange(key, readData(zk, nodePath));
                        break;
                    case NodeDeleted:
                        listener.onChange(key, null);
                        break;
                    default:
                        break;
                }
            }, AddWatchMode.PERSISTENT_RECURSIVE);
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The node's data, or null when it is gone.
     */
    public static String readData(ZooKeeper zk, String nodePath) {
        try {
            return new String(zk.getData(nodePath, false, null), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
