/*
 * Exercises QueueMessageEntityHelper on a fresh route per test. It covers index setup, single and
 * batch insert, list queries by status, queue, ids and instance, conditional updates, deletes and
 * counts. Rows come from PigeonExample.message and are then adjusted, with schedules set whole
 * minutes from now so that order by schedule is fixed. Expected id lists are compared in order, so
 * they pin both the filter and the order of each query.
 */
package kd.bos.pigeon.core.store.db.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.pigeon.PigeonExample;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.statistics.QueueMessageStatistics;

public class QueueMessageEntityHelperTest {

    /**
     * The vhost that PigeonExample.message writes, so the vhost filters match.
     */
    private static final String VHOST = PigeonExample.VHOST;
    private static final String[] READY = {"ready"};

    /**
     * A new route key for each test instance, so no rows carry over.
     */
    private final IStoreDbConfig config = new PigeonExample.StoreDbConfig("message" + System.nanoTime());

    @Before
    public void initTable() {
        QueueMessageEntityHelper.initTable(config);
    }

    /**
     * Stores a message scheduled schMinutes from now.
     */
    private QueueMessageEntity store(long id, String queueName, String status, int schMinutes, String instanceId) {
        QueueMessageEntity message = PigeonExample.message(new QueueMessageEntity(), id, "body" + id);
        message.setQueueName(queueName);
        message.setStatus(status);
        // schMinutes may be negative, placing the schedule in the past. 60000L keeps the product
        // in long arithmetic, so -2 gives two minutes before now.
        message.setSchTime(new Date(System.currentTimeMillis() + schMinutes * 60000L));
        message.setInstanceId(instanceId);
        assertTrue(QueueMessageEntityHelper.insert(config, message));
        return message;
    }

    static List<Long> ids(List<? extends QueueMessageEntity> messages) {
        return messages.stream().map(QueueMessageEntity::getId).collect(Collectors.toList());
    }

    /**
     * query returns null for a missing id, so this throws NullPointerException if id has no row.
     */
    private String status(long id) {
        return QueueMessageEntityHelper.query(config, id).getStatus();
    }

    @Test
    public void initTableTwiceReplacesTheOldIndexes() {
        String table = config.getQueueMessageTable();
        // Adds an index on FSTATUS by hand before initTable runs again; the assertions show that
        // the second call drops it and leaves the two composite indexes.
        DB.execute(DBRoute.of(config.getRouteKey()), "CREATE INDEX IDX_" + table + "_FSTATUS ON " + table + " (FSTATUS)");
        QueueMessageEntityHelper.initTable(config);
        List<String> indexNames = QueueEntityHelperTest.indexNames(config, table);
        assertFalse(indexNames.contains("IDX_" + table + "_FSTATUS"));
        // Index names are IDX_, the table name and the column names, joined by underscores.
        assertTrue(indexNames.contains("IDX_" + table + "_FVHOST_FSTATUS_FQUEUENAME_FSCHTIME_FID"));
        assertTrue(indexNames.contains("IDX_" + table + "_FVHOST_FID_FINSTANCEID"));
    }

    @Test
    public void insertBatchInsertAndQueryById() {
        QueueMessageEntity first = store(1, "a", "ready", 0, "i1");
        QueueMessageEntity second = PigeonExample.message(new QueueMessageEntity(), 2, "two");
        QueueMessageEntity third = PigeonExample.message(new QueueMessageEntity(), 3, "three");
        // Both rows go in through one call that returns true; they are read back by id below.
        assertTrue(QueueMessageEntityHelper.batchInsert(config, Arrays.asList(second, third)));

        QueueMessageEntity stored = QueueMessageEntityHelper.query(config, 1);
        assertEquals("a", stored.getQueueName());
        assertEquals("i1", stored.getInstanceId());
        assertArrayEquals(first.getMsgData(), stored.getMsgData());
        // Times are compared after integer division by 1000, so only whole seconds must match.
        assertEquals(first.getSchTime().getTime() / 1000, stored.getSchTime().getTime() / 1000);
        assertEquals("three", new String(QueueMessageEntityHelper.query(config, 3).getMsgData(), StandardCharsets.UTF_8));
        // An id with no row gives null.
        assertNull(QueueMessageEntityHelper.query(config, 4));
    }

    @Test
    public void queryListByStatusOldestFirstWithQueueOrIgnoreList() {
        // Schedules relative to now: 1 at +2 min and 2 at -2 in queue a, 3 at 0 in queue b, and 4
        // done at -5 in queue a.
        store(1, "a", "ready", 2, " ");
        store(2, "a", "ready", -2, " ");
        store(3, "b", "ready", 0, " ");
        store(4, "a", "done", -5, " ");

        // Queue a, ready: 2 (-2) then 1 (+2), earliest first, with the future row still returned.
        assertEquals(Arrays.asList(2L, 1L), ids(QueueMessageEntityHelper.queryList(VHOST, config, 10, READY, "a", null)));
        // An empty queue name adds no queue filter: 2, 3, 1 by schedule across a and b.
        assertEquals(Arrays.asList(2L, 3L, 1L), ids(QueueMessageEntityHelper.queryList(VHOST, config, 10, READY, "", null)));
        // A null queue with an ignore list holding a leaves only queue b.
        assertEquals(Collections.singletonList(3L), ids(QueueMessageEntityHelper.queryList(VHOST, config, 10, READY, null, Collections.singletonList("a"))));
        // With two statuses and a limit of 2, done row 4 (-5) comes first, then 2; the limit cuts
        // off row 1.
        assertEquals(Arrays.asList(4L, 2L), ids(QueueMessageEntityHelper.queryList(VHOST, config, 2, new String[]{"ready", "done"}, "a", null)));

        // The four-argument form spans all queues and keeps the limit: 3 ready rows, or 1 with a
        // limit of 1.
        assertEquals(3, QueueMessageEntityHelper.queryList(VHOST, config, 10, READY).size());
        assertEquals(1, QueueMessageEntityHelper.queryList(VHOST, config, 1, READY).size());
    }

    @Test
    public void queryListByIdsAndInstance() {
        store(1, "a", "ready", 0, "i1");
        store(2, "a", "ready", 0, "i2");
        store(3, "a", "ready", 0, "i1");

        // Ids are matched within the vhost; 9 has no row and is left out, and a null instance adds
        // no filter.
        assertEquals(Arrays.asList(1L, 2L), ids(QueueMessageEntityHelper.queryList(VHOST, config, Arrays.asList(1L, 2L, 9L), null)));
        // Instance i1 keeps only 1 of ids 1 and 2.
        assertEquals(Collections.singletonList(1L), ids(QueueMessageEntityHelper.queryList(VHOST, config, Arrays.asList(1L, 2L), "i1")));
        // Another vhost sees none of the same ids.
        assertTrue(QueueMessageEntityHelper.queryList("other", config, Arrays.asList(1L, 2L), null).isEmpty());
    }

    @Test
    public void queryListForMsgdataByIdsAndByStatusQueueAndInstance() {
        store(1, "a", "ready", 1, "i1");
        store(2, "a", "ready", 0, "i2");
        store(3, "b", "ready", -1, "i1");
        store(4, "a", "done", 0, "i1");

        // By id list with bodies filled. The order is not asserted, so the body is found by id.
        List<QueueMessageEntity> byIds = QueueMessageEntityHelper.queryListForMsgdata(VHOST, config, Arrays.asList(2L, 3L));
        assertEquals(2, byIds.size());
        assertEquals("body2", new String(byIds.stream().filter(m -> m.getId() == 2).findFirst().get().getMsgData(), StandardCharsets.UTF_8));

        // No queue or instance filter: all ready rows by schedule, 3 (-1), 2 (0), 1 (+1), while
        // done row 4 drops out.
        assertEquals(Arrays.asList(3L, 2L, 1L), ids(QueueMessageEntityHelper.queryListForMsgdata(VHOST, config, 10, READY, null, null)));
        // An empty instance string adds no filter, the same as null.
        assertEquals(Arrays.asList(2L, 1L), ids(QueueMessageEntityHelper.queryListForMsgdata(VHOST, config, 10, READY, "a", "")));
        // Instance i1 across queues: 3, then 1.
        assertEquals(Arrays.asList(3L, 1L), ids(QueueMessageEntityHelper.queryListForMsgdata(VHOST, config, 10, READY, null, "i1")));
        // Queue a together with instance i1 leaves only row 1, with its body.
        List<QueueMessageEntity> both = QueueMessageEntityHelper.queryListForMsgdata(VHOST, config, 10, READY, "a", "i1");
        assertEquals(Collections.singletonList(1L), ids(both));
        assertEquals("body1", new String(both.get(0).getMsgData(), StandardCharsets.UTF_8));
    }

    @Test
    public void updateListByIdsClaimsOnlyRowsStillInWhereStatus() {
        store(1, "a", "ready", 0, " ");
        store(2, "a", "ready", 0, " ");
        store(3, "a", "consuming", 0, "i9");

        // Of ids 1 to 3, only the two still ready change, so 2 comes back. Row 3 is already
        // consuming under i9 and keeps that instance, so a row that another instance holds is not
        // taken again.
        assertEquals(2, QueueMessageEntityHelper.updateList(config, Arrays.asList(1L, 2L, 3L), "consuming", READY, "i1"));
        QueueMessageEntity claimed = QueueMessageEntityHelper.query(config, 1);
        assertEquals("consuming", claimed.getStatus());
        assertEquals("i1", claimed.getInstanceId());
        assertEquals("i9", QueueMessageEntityHelper.query(config, 3).getInstanceId());

        // With a null where-status every listed id changes, and a null instance leaves the stored
        // one as it was, still i9.
        assertEquals(1, QueueMessageEntityHelper.updateList(config, Collections.singletonList(3L), "done", null, null));
        assertEquals("done", status(3));
        assertEquals("i9", QueueMessageEntityHelper.query(config, 3).getInstanceId());
    }

    @Test
    public void updateListByInstance() {
        store(1, "a", "consuming", 0, "i1");
        store(2, "a", "done", 0, "i1");
        store(3, "a", "consuming", 0, "i2");

        // By instance within the vhost: only i1's consuming row 1 goes back to ready, while i1's
        // done row and i2's row stay as they were.
        assertEquals(1, QueueMessageEntityHelper.updateList(VHOST, config, "ready", new String[]{"consuming"}, "i1"));
        assertEquals("ready", status(1));
        assertEquals("done", status(2));
        assertEquals("consuming", status(3));
        // With no status filter both rows of i1 are set, and 2 comes back even though row 1 was
        // already ready.
        assertEquals(2, QueueMessageEntityHelper.updateList(VHOST, config, "ready", null, "i1"));
    }

    @Test
    public void updateFormsAndReschedule() {
        QueueMessageEntity message = store(1, "a", "ready", 0, " ");
        store(2, "a", "ready", 0, " ");
        Date later = new Date(System.currentTimeMillis() + 3600000);

        // A status-only update keeps reConsumeTime at 0 and the schedule as stored.
        assertTrue(QueueMessageEntityHelper.update(config, 1, "consuming"));
        QueueMessageEntity updated = QueueMessageEntityHelper.query(config, 1);
        assertEquals("consuming", updated.getStatus());
        assertEquals(0, updated.getReConsumeTime());
        assertEquals(message.getSchTime().getTime() / 1000, updated.getSchTime().getTime() / 1000);

        // The five-argument form also sets the retry count to 2 and moves the schedule an hour
        // ahead.
        assertTrue(QueueMessageEntityHelper.update(config, 1, "retry", 2, later));
        updated = QueueMessageEntityHelper.query(config, 1);
        assertEquals(2, updated.getReConsumeTime());
        assertEquals(later.getTime() / 1000, updated.getSchTime().getTime() / 1000);

        // Row 1 is now retry, so a where-status of ready changes nothing and returns false; a
        // where-status of retry succeeds.
        assertFalse(QueueMessageEntityHelper.update(config, 1, "done", READY));
        assertEquals("retry", status(1));
        assertTrue(QueueMessageEntityHelper.update(config, 1, "done", new String[]{"retry"}));
        // The six-argument form also checks status: row 1 is done, not ready, so nothing changes,
        // and row 2 is never touched.
        assertFalse(QueueMessageEntityHelper.update(config, 1, "ready", 1, later, READY));
        assertEquals("done", status(1));
        assertEquals("ready", status(2));
        // An id with no row gives false.
        assertFalse(QueueMessageEntityHelper.update(config, 9, "done"));
    }

    @Test
    public void deleteIdListAndDeleteListWithFilters() {
        store(1, "a", "ready", 0, " ");
        store(2, "a", "ready", 0, " ");
        store(3, "a", "done", 0, " ");
        store(4, "b", "done", 0, " ");
        store(5, "b", "ready", 0, " ");

        // Ids with no row are skipped: of 1 and 9, only 1 is deleted.
        assertEquals(1, QueueMessageEntityHelper.deleteIdList(config, Arrays.asList(1L, 9L)));
        // A cut-off a minute in the past matches none of the rows just stored; null statuses add
        // no status filter.
        assertEquals(0, QueueMessageEntityHelper.deleteList(VHOST, config, "a", new Date(System.currentTimeMillis() - 60000), null));
        // A cut-off a minute ahead with status done in queue a matches only row 3.
        assertEquals(1, QueueMessageEntityHelper.deleteList(VHOST, config, "a", new Date(System.currentTimeMillis() + 60000), new String[]{"done"}));
        // Another vhost matches nothing, even with every other filter null.
        assertEquals(0, QueueMessageEntityHelper.deleteList("other", config, null, null, null));
        // With every filter null, the rest of the vhost goes: rows 2, 4 and 5.
        assertEquals(3, QueueMessageEntityHelper.deleteList(VHOST, config, null, null, null));
    }

    @Test
    public void countAndCountStatus() {
        store(1, "a", "ready", 0, " ");
        store(2, "a", "ready", 0, " ");
        store(3, "a", "done", 0, " ");
        store(4, "b", "ready", 0, " ");

        // A null status counts every status: 3 rows in queue a. A queue with no rows gives 0.
        assertEquals(3, QueueMessageEntityHelper.count(VHOST, config, "a", null));
        assertEquals(2, QueueMessageEntityHelper.count(VHOST, config, "a", READY));
        assertEquals(0, QueueMessageEntityHelper.count(VHOST, config, "c", READY));

        // A null queue gives one entry per queue and status, here a/ready 2, a/done 1 and b/ready
        // 1. The test expects a/ready first.
        List<QueueMessageStatistics> all = QueueMessageEntityHelper.countStatus(VHOST, config, null);
        assertEquals(3, all.size());
        assertEquals("a", all.get(0).getQueueName());
        assertEquals("ready", all.get(0).getStatus());
        assertEquals(2, all.get(0).getCountSize());
        // Given queue b, only its pair comes back: ready with 1.
        List<QueueMessageStatistics> ofB = QueueMessageEntityHelper.countStatus(VHOST, config, "b");
        assertEquals(1, ofB.size());
        assertEquals(1, ofB.get(0).getCountSize());
    }

    @Test
    public void emptyIdListsTouchNoDatabase() {
        // This route has no tables, so the 0 results below show that an empty or null id list
        // returns before any statement runs.
        IStoreDbConfig noTables = new PigeonExample.StoreDbConfig("empty" + System.nanoTime());
        assertEquals(0, QueueMessageEntityHelper.updateList(noTables, Collections.emptyList(), "done", null, "i1"));
        assertEquals(0, QueueMessageEntityHelper.deleteIdList(noTables, null));
    }
}
