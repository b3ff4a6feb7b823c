/*
 * Drives QueueEntityHelper against a fresh route per test instance, so each test starts from a new
 * queue table. It checks table and index creation, uniqueness of the key and of the real name,
 * query and update by real name, listing by vhost and deleting by plain name.
 */
package kd.bos.pigeon.core.store.db.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.pigeon.PigeonExample;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;

public class QueueEntityHelperTest {

    /**
     * JUnit makes a new instance for each test method, so nanoTime gives each test its own route
     * key.
     */
    private final IStoreDbConfig config = new PigeonExample.StoreDbConfig("queue" + System.nanoTime());

    @Before
    public void initTable() {
        QueueEntityHelper.initTable(config);
    }

    /**
     * Inserts a queue with every column set and real name vhost.name, and asserts that insert
     * reported true.
     */
    private QueueEntity queue(long id, String vhost, String name) {
        QueueEntity queue = new QueueEntity();
        queue.setId(id);
        queue.setVhost(vhost);
        queue.setName(name);
        queue.setRealName(vhost + "." + name);
        queue.setRegion("default");
        queue.setAppId("app");
        queue.setSequential(true);
        queue.setCreateTime(new Date());
        queue.setConsumerClass("a.Consumer");
        queue.setConsumerConcurrency(4);
        assertTrue(QueueEntityHelper.insert(config, queue));
        return queue;
    }

    /**
     * Reads index names from INFORMATION_SCHEMA.INDEXES for an upper-case table name; the message
     * helper test reuses it.
     */
    static List<String> indexNames(IStoreDbConfig config, String tableName) {
        return DB.query(DBRoute.of(config.getRouteKey()), "select INDEX_NAME from INFORMATION_SCHEMA.INDEXES where TABLE_NAME = ?",
                new Object[]{tableName}, resultSet -> {
                    List<String> names = new ArrayList<>();
                    while (resultSet.next()) {
                        names.add(resultSet.getString(1));
                    }
                    return names;
                });
    }

    @Test
    public void initTableCreatesTableKeyAndIndexesOnce() {
        // A second initTable before any row must not fail or lose the indexes checked next.
        QueueEntityHelper.initTable(config);
        assertTrue(DB.exitsTable(DBRoute.of(config.getRouteKey()), "t_pigeon_queue"));
        List<String> indexNames = indexNames(config, "T_PIGEON_QUEUE");
        assertTrue(indexNames.contains("IDX_T_PIGEON_QUEUE_FREALNAME"));
        assertTrue(indexNames.contains("IDX_T_PIGEON_QUEUE_FVHOST"));
        queue(1, "v", "a");
        // sameId is stored as id 2 with real name v.b. It is then changed in memory to id 1 and
        // real name v.c, so only its id repeats a stored row.
        QueueEntity sameId = queue(2, "v", "b");
        sameId.setId(1);
        sameId.setRealName("v.c");
        // sameRealName keeps v.d, which is already stored, under the new id 4, so only its real
        // name repeats.
        QueueEntity sameRealName = queue(3, "v", "d");
        sameRealName.setId(4);
        for (QueueEntity duplicate : new QueueEntity[]{sameId, sameRealName}) {
            try {
                // Each duplicate must throw IllegalStateException; reaching fail means the row was
                // accepted.
                QueueEntityHelper.insert(config, duplicate);
                fail("the key and the unique real name take no second row");
            } catch (IllegalStateException expected) {
                // refused
            }
        }
    }

    @Test
    public void insertQueryAndUpdateByRealName() {
        QueueEntity queue = queue(1, "v", "a");
        queue(2, "v", "b");

        QueueEntity stored = QueueEntityHelper.query(config, "v.a");
        assertEquals(1, stored.getId());
        assertEquals("a", stored.getName());
        assertTrue(stored.isSequential());
        assertEquals("a.Consumer", stored.getConsumerClass());
        assertEquals(4, stored.getConsumerConcurrency());
        assertNull(stored.getUpdateTime());
        // A real name with no row gives null rather than throwing.
        assertNull(QueueEntityHelper.query(config, "v.none"));

        queue.setSequential(false);
        queue.setConsumerConcurrency(8);
        // Update finds the row by real name and rewrites sequential and concurrency; queue v.b
        // keeps its own values, as checked below.
        assertTrue(QueueEntityHelper.update(config, queue));
        QueueEntity updated = QueueEntityHelper.query(config, "v.a");
        assertFalse(updated.isSequential());
        assertEquals(8, updated.getConsumerConcurrency());
        assertNotNull(updated.getUpdateTime());
        assertTrue(QueueEntityHelper.query(config, "v.b").isSequential());

        queue.setRealName("v.none");
        // With a real name that matches no row, update returns false and adds nothing.
        assertFalse(QueueEntityHelper.update(config, queue));
    }

    @Test
    public void queryListOfVhostAndDeleteByName() {
        queue(1, "v", "a");
        queue(2, "v", "b");
        // Name a is also used under vhost w, so the delete below shows that it goes by name alone.
        queue(3, "w", "a");
        assertEquals(2, QueueEntityHelper.queryList("v", config).size());

        // The first delete removes both rows named a, in v and in w, and returns true; the second
        // finds none and returns false.
        assertTrue(QueueEntityHelper.delete(config, "a"));
        assertFalse(QueueEntityHelper.delete(config, "a"));
        List<QueueEntity> left = QueueEntityHelper.queryList("v", config);
        assertEquals(1, left.size());
        assertEquals("b", left.get(0).getName());
        assertTrue(QueueEntityHelper.queryList("w", config).isEmpty());
    }
}
