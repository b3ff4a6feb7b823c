/*
 * Same setup without the cluster key: PigeonConstant reports standalone and keeps the slave number
 * at 0, despite the property of 3 and a pushed 2. It still follows changes to other keys.
 */
package kd.bos.pigeon.core.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.util.ConfigurationUtil;

/**
 * The debug tag without the cluster tag: standalone.
 */
public class PigeonConstantStandaloneTest {

    static {
        System.setProperty("mq.debug.queue.tag", "dev");
        System.setProperty(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, "3");
    }

    @Test
    public void standaloneHasNoSlavesAndFollowsNoSlaveChange() {
        assertTrue(PigeonConstant.LOCAL_SERVER_STANDALONE);
        assertFalse(PigeonConstant.LOCAL_SERVER_CLUSTER);
        assertEquals(0, PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);

        ConfigurationUtil.pushChange(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, "2");
        // Pushed in the same test to show that only the slave number is held fixed in this mode;
        // the batch size becomes 300.
        ConfigurationUtil.pushChange("mq.pigeon.broadcast.batch.size", "300");
        assertEquals(0, PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);
        assertEquals(300, PigeonConstant.BROADCAST_BATCH_SIZE_VALUE);
    }
}
