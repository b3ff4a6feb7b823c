package kd.bos.pigeon.core.store.db.entity;

/**
 * One row of the to-do message table, which has the columns of the message table.
 */
public class QueueTodoMessageEntity extends QueueMessageEntity {
}
