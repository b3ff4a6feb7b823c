package kd.bos.pigeon.core.store.db.helper;

import static kd.bos.pigeon.core.store.db.helper.QueueMessageEntityHelperTest.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.pigeon.PigeonExample;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.statistics.QueueMessageStatistics;

public class QueueTodoMessageEntityHelperTest {

	private static final String VHOST = PigeonExample.VHOST;
	private static final String[] READY = {"ready"};

	/**
	 * JUnit 4 builds a new instance for each test method, so every test gets a config with a name
	 * of its own.
	 */
	private final IStoreDbConfig config = new PigeonExample.StoreDbConfig("todo" + System.nanoTime());

	@Before
	public void initTable() {
		QueueTodoMessageEntityHelper.initTable(config);
	}

	/**
	 * A message of the app and queue, created createMinutes from now and scheduled at its id in
	 * minutes from now.
	 */
	private QueueTodoMessageEntity todo(long id, String appId, String queueName, String status, int createMinutes) {
		QueueTodoMessageEntity message = PigeonExample.message(new QueueTodoMessageEntity(), id, "todo" + id);
		message.setAppId(appId);
		message.setQueueName(queueName);
		message.setStatus(status);
		// A negative createMinutes dates the row in the past; for example, -10 gives a create time
		// ten minutes ago.
		message.setCreateTime(new Date(System.currentTimeMillis() + createMinutes * 60000L));
		// The schedule time grows with the id (id 3 is due three minutes from now), so an order by
		// schedule time and an order by id agree.
		message.setSchTime(new Date(System.currentTimeMillis() + id * 60000L));
		return message;
	}

	@Test
	public void initTableTwiceKeepsOneCompositeIndex() {
		String table = config.getQueueTodoMessageTable();
		// The @Before has already run initTable, so this second call must not fail, and the
		// composite index must still be listed under the name IDX_<table>_FVHOST_FCREATETIME.
		QueueTodoMessageEntityHelper.initTable(config);
		assertTrue(DB.exitsTable(DBRoute.of(config.getRouteKey()), table));
		assertTrue(QueueEntityHelperTest.indexNames(config, table).contains("IDX_" + table + "_FVHOST_FCREATETIME"));
	}

	@Test
	public void insertBatchInsertAndQuery() {
		assertTrue(QueueTodoMessageEntityHelper.insert(config, todo(1, "app", "a", "ready", 0)));
		assertTrue(QueueTodoMessageEntityHelper.batchInsert(config, Arrays.asList(todo(2, "app", "a", "ready", 0), todo(3, "app", "b", "ready", 0))));

		QueueTodoMessageEntity stored = QueueTodoMessageEntityHelper.query(config, 3);
		assertEquals("b", stored.getQueueName());
		assertEquals("todo3", new String(stored.getMsgData(), StandardCharsets.UTF_8));
		assertEquals("a", QueueTodoMessageEntityHelper.query(config, 2).getQueueName());
		assertNull(QueueTodoMessageEntityHelper.query(config, 4));
	}

	@Test
	public void queryListsBeforeDateByStatusAndForMsgdata() {
		// Rows 3 and 1 are ready in queue a and were created ten and five minutes ago. Row 2 is
		// ready in queue b and created now. Row 4 is done in queue a and created ten minutes ago.
		QueueTodoMessageEntityHelper.batchInsert(config, Arrays.asList(todo(3, "app", "a", "ready", -10), todo(1, "app", "a", "ready", -5),
				todo(2, "app", "b", "ready", 0), todo(4, "app", "a", "done", -10)));

		// With the cut-off one minute ago, rows 1, 3 and 4 qualify whatever their status or queue,
		// and row 2 does not. The ids are sorted first because this check does not depend on
		// result order.
		List<QueueTodoMessageEntity> old = QueueTodoMessageEntityHelper.queryList(VHOST, config, 10, new Date(System.currentTimeMillis() - 60000));
		assertEquals(Arrays.asList(1L, 3L, 4L), ids(old).stream().sorted().collect(Collectors.toList()));
		assertEquals(1, QueueTodoMessageEntityHelper.queryList(VHOST, config, 1, new Date()).size());

		List<QueueTodoMessageEntity> ready = QueueTodoMessageEntityHelper.queryList(VHOST, config, 10, READY, "a");
		// Row 3 was created before row 1 yet is expected second, so this list is not ordered by
		// create time; this variant is expected to leave the payload unloaded.
		assertEquals(Arrays.asList(1L, 3L), ids(ready));
		assertNull(ready.get(0).getMsgData());
		// A null queue name drops the queue filter, so ready row 2 of queue b joins rows 1 and 3.
		assertEquals(Arrays.asList(1L, 2L, 3L), ids(QueueTodoMessageEntityHelper.queryList(VHOST, config, 10, READY, null)));

		List<QueueTodoMessageEntity> withData = QueueTodoMessageEntityHelper.queryListForMsgdata(VHOST, config, 2, READY, "");
		// Of the ready rows 1, 2 and 3, the limit of 2 keeps the first two, and this variant loads
		// the payload.
		assertEquals(Arrays.asList(1L, 2L), ids(withData));
		assertEquals("todo1", new String(withData.get(0).getMsgData(), StandardCharsets.UTF_8));
		assertEquals(Collections.singletonList(4L), ids(QueueTodoMessageEntityHelper.queryListForMsgdata(VHOST, config, 10, new String[]{"done"}, "a")));
	}

	@Test
	public void updateListUpdateAndDeleteIdList() {
		QueueTodoMessageEntityHelper.batchInsert(config, Arrays.asList(todo(1, "app", "a", "ready", 0), todo(2, "app", "a", "ready", 0),
				todo(3, "app", "a", "ready", 0)));

		// Id 9 matches no row, but rows 1 and 2 change, so true is expected; the call below, which
		// matches nothing, is expected to give false.
		assertTrue(QueueTodoMessageEntityHelper.updateList(config, Arrays.asList(1L, 2L, 9L), "routed"));
		assertEquals("routed", QueueTodoMessageEntityHelper.query(config, 2).getStatus());
		assertEquals("ready", QueueTodoMessageEntityHelper.query(config, 3).getStatus());
		assertFalse(QueueTodoMessageEntityHelper.updateList(config, Collections.singletonList(9L), "routed"));

		assertTrue(QueueTodoMessageEntityHelper.update(config, 3, "done"));
		assertEquals("done", QueueTodoMessageEntityHelper.query(config, 3).getStatus());
		assertFalse(QueueTodoMessageEntityHelper.update(config, 9, "done"));

		// The delete ignores status: row 3, now done, goes along with row 1, and the missing id 9
		// is not counted, so 2 is reported.
		assertEquals(2, QueueTodoMessageEntityHelper.deleteIdList(config, Arrays.asList(1L, 3L, 9L)));
		assertNull(QueueTodoMessageEntityHelper.query(config, 1));
		assertEquals("routed", QueueTodoMessageEntityHelper.query(config, 2).getStatus());
	}

	@Test
	public void distinctQueueNamesAndCountStatus() {
		QueueTodoMessageEntityHelper.batchInsert(config, Arrays.asList(todo(1, "app1", "a", "ready", 0), todo(2, "app1", "a", "ready", 0),
				todo(3, "app2", "a", "done", 0), todo(4, "app1", "b", "ready", 0)));

		Set<PigeonNoRouteQueueNameWrapper> queues = QueueTodoMessageEntityHelper.queryDistanctQueueName(VHOST, config);
		// The two rows of app1 in queue a collapse into one entry, which leaves three app and
		// queue pairs.
		assertEquals(3, queues.size());
		assertEquals(Collections.singleton(config.bizType()), queues.stream().map(PigeonNoRouteQueueNameWrapper::getBizType).collect(Collectors.toSet()));
		assertTrue(queues.stream().anyMatch(queue -> queue.getAppId().equals("app2") && queue.getQueueName().equals("a")));
		assertTrue(QueueTodoMessageEntityHelper.queryDistanctQueueName("other", config).isEmpty());

		List<QueueMessageStatistics> all = QueueTodoMessageEntityHelper.countStatus(VHOST, config, null);
		// There are three groups, not two statuses, so the count splits by more than status; the
		// group of the two ready rows in queue a is expected first.
		assertEquals(3, all.size());
		assertEquals(2, all.get(0).getCountSize());
		assertEquals("ready", all.get(0).getStatus());
		assertEquals(1, QueueTodoMessageEntityHelper.countStatus(VHOST, config, "b").size());
	}

	@Test
	public void emptyIdListsTouchNoDatabase() {
		// initTable never ran for this config, yet an empty list and a null list are expected to
		// give false and 0.
		IStoreDbConfig noTables = new PigeonExample.StoreDbConfig("empty" + System.nanoTime());
		assertFalse(QueueTodoMessageEntityHelper.updateList(noTables, Collections.emptyList(), "routed"));
		assertEquals(0, QueueTodoMessageEntityHelper.deleteIdList(noTables, null));
	}
}
