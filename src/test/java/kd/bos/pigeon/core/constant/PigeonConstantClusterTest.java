/*
 * Checks that with both the debug queue tag and the cluster key set, PigeonConstant reports a
 * cluster. It also checks that the slave number comes from its property and follows a later
 * pushChange of it.
 */
package kd.bos.pigeon.core.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.util.ConfigurationUtil;

/**
 * The debug tag with the cluster tag: a local cluster.
 */
public class PigeonConstantClusterTest {

    static {
        // Set in the static block so that the values are in place before the test first reads
        // PigeonConstant.
        System.setProperty("mq.debug.queue.tag", "dev");
        System.setProperty(PigeonConstant.LOCAL_SERVER_CLUSTER_KEY, "on");
        System.setProperty(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, "3");
    }

    @Test
    public void clusterReadsAndFollowsTheSlaveNumber() {
        assertTrue(PigeonConstant.LOCAL_SERVER_CLUSTER);
        assertFalse(PigeonConstant.LOCAL_SERVER_STANDALONE);
        assertEquals(3, PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);

        // Unlike standalone mode, the pushed slave number reaches the field here.
        ConfigurationUtil.pushChange(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, "2");
        assertEquals(2, PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);
    }
}
