/*
 * Holds one row of a grouped count: countStatus returns one of these for each pair of queue name
 * and status that has messages. countSize is the number of rows in that pair, for example 2 for
 * queue a with status ready.
 */
package kd.bos.pigeon.core.store.db.statistics;

/**
 * The number of messages of one queue in one status.
 */
public class QueueMessageStatistics {

    private int countSize;
    private String queueName;
    private String status;

    public int getCountSize() {
        return countSize;
    }

    public void setCountSize(int countSize) {
        this.countSize = countSize;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
