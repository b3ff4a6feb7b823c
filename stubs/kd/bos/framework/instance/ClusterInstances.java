package kd.bos.framework.instance;

import java.util.HashMap;
import java.util.Map;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.util.CoreConstants;

/**
 * Stand-in for the platform's view of the cluster's instances, read from the registry.
 */
public class ClusterInstances {

    /**
     * Node name to data, for every instance node under CoreConstants.MONITORROOTPATH.
     */
    public static Map<String, String> getAllOriginNodesString() {
        ZooKeeper zk = ZooEventifyCenterFactory.getMessageCenter().getZooKeeper("configUrl");
        Map<String, String> nodes = new HashMap<>();
        try {
            for (String child : zk.getChildren(CoreConstants.MONITORROOTPATH, false)) {
                String data = ZooEventifyCenter.readData(zk, CoreConstants.MONITORROOTPATH + "/" + child);
                if (data != null) {
                    nodes.put(child, data);
                }
            }
        } catch (KeeperException.NoNodeException e) {
            // no instance has registered yet
        } catch (KeeperException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return nodes;
    }
}
