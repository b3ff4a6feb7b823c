/*
 * Carries one stored message: where it belongs (vhost, queue, region, app), which instance holds
 * it, its body as bytes, its status and retry count, and its times. The helpers insert it whole,
 * and their updates change status, instance, retry count and schedule in the combinations the
 * helper tests show.
 */
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

/**
 * One row of the queue message table.
 */
public class QueueMessageEntity {

    private long id;
    private String vhost;
    private String queueName;
    private String region;
    private String appId;
    /**
     * The instance that has claimed the message; unclaimed rows hold a single space. A claim by id
     * list sets it together with the status.
     */
    private String instanceId;
    private byte[] msgData;
    /**
     * A free string; the example and the tests use ready, consuming, retry and done, and most
     * filters take an array of these.
     */
    private String status;
    /**
     * Set with a new schTime by the five-argument update; an update of status alone leaves it as
     * it is.
     */
    private int reConsumeTime;
    private Date createTime;
    private Date updateTime;
    /**
     * When the message is due. Lists by status come back with the earliest schTime first, and a
     * future schTime is still listed.
     */
    private Date schTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public byte[] getMsgData() {
        return msgData;
    }

    public void setMsgData(byte[] msgData) {
        this.msgData = msgData;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getReConsumeTime() {
        return reConsumeTime;
    }

    public void setReConsumeTime(int reConsumeTime) {
        this.reConsumeTime = reConsumeTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getSchTime() {
        return schTime;
    }

    public void setSchTime(Date schTime) {
        this.schTime = schTime;
    }
}
