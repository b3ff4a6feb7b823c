/*
 * Checks PigeonConstant with no debug tag: it is neither standalone nor cluster, and each value
 * has its default except the batch size set here. A pushChange of each key must then reach its
 * field. NAME_ASCENDING runs atClass... before changes..., as a sorts before c, because the pushed
 * changes stay in the static fields for the rest of the JVM.
 */
package kd.bos.pigeon.core.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import kd.bos.util.ConfigurationUtil;

/**
 * Without the debug tag. Each mode has a test class of its own, run in a JVM of its own; the
 * settings at class load are checked before the changes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PigeonConstantTest {

    static {
        // Set before PigeonConstant loads, so 200 replaces the default of that key.
        System.setProperty("mq.pigeon.broadcast.batch.size", "200");
    }

    @Test
    public void atClassLoadDefaultsAndGivenKeys() {
        assertFalse(PigeonConstant.LOCAL_SERVER_STANDALONE);
        assertFalse(PigeonConstant.LOCAL_SERVER_CLUSTER);
        // With no debug tag the slave number keeps its default of 1, where standalone mode gives
        // 0.
        assertEquals(1, PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);
        assertEquals(120000, PigeonConstant.ELECTOR_WAIT_TIME_VALUE);
        assertEquals(200, PigeonConstant.BROADCAST_BATCH_SIZE_VALUE);
        assertEquals(500, PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
        assertEquals(10, PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE);
        assertEquals(10000, PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE);
        assertEquals(3600000, PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
        // The dispatch timeout is held as a long, hence 7000L; the other values compare as ints.
        assertEquals(7000L, PigeonConstant.MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE);
    }

    @Test
    public void changesReachEveryField() {
        // Each key gets its own value from 1001 up, so a change landing on the wrong field would
        // show. The slave number goes to 3, away from its default of 1.
        ConfigurationUtil.pushChange(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, "3");
        ConfigurationUtil.pushChange("mq.pigeon.elector.wait.time", "1001");
        ConfigurationUtil.pushChange("mq.pigeon.broadcast.batch.size", "1002");
        ConfigurationUtil.pushChange("mq.pigeon.task.generalmessage.interval", "1003");
        ConfigurationUtil.pushChange("mq.pigeon.task.bigmessage.min.interval", "1004");
        ConfigurationUtil.pushChange("mq.pigeon.task.bigmessage.max.interval", "1005");
        ConfigurationUtil.pushChange("mq.pigeon.task.clearmessage.interval", "1006");
        ConfigurationUtil.pushChange("mq.pigeon.dispatch.serviceinfo.taskqueue.timeout", "1007");

        assertEquals(3, PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);
        assertEquals(1001, PigeonConstant.ELECTOR_WAIT_TIME_VALUE);
        assertEquals(1002, PigeonConstant.BROADCAST_BATCH_SIZE_VALUE);
        assertEquals(1003, PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
        assertEquals(1004, PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE);
        assertEquals(1005, PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE);
        assertEquals(1006, PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
        assertEquals(1007L, PigeonConstant.MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE);
    }
}
