package kd.bos.pigeon.core.store.db;

/**
 * Where a store keeps its tables: the route key of the database and the names of the queue,
 * message and to-do message tables. The caller of the helpers hands it in.
 */
public interface IStoreDbConfig {

    String getRouteKey();

    String getQueueTable();

    String getQueueMessageTable();

    String getQueueTodoMessageTable();

    String bizType();
}
