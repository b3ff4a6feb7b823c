/*
 * Holds one row of the queue table as plain fields with getters and setters, which the store
 * helpers fill from a query and read on insert and update. Rows are found for query and update by
 * real name, deleted by plain name and listed by vhost. Nothing here checks values; the helpers
 * enforce uniqueness of the id and the real name.
 */
package kd.bos.pigeon.core.store.db.entity;

import java.util.Date;

/**
 * One row of the queue table.
 */
public class QueueEntity {

    private long id;
    private String vhost;
    private String name;
    /**
     * Unique in the table, so a second row with the same real name is refused on insert. The
     * example and the tests build it as vhost, a dot and the name, such as v.a.
     */
    private String realName;
    private String region;
    private String appId;
    private boolean sequential;
    private Date createTime;
    /**
     * Insert leaves this null and update fills it, as the helper tests read it back.
     */
    private Date updateTime;
    private String consumerClass;
    /**
     * The helper tests store 4, then rewrite it to 8 through update by real name.
     */
    private int consumerConcurrency;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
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

    public boolean isSequential() {
        return sequential;
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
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

    public String getConsumerClass() {
        return consumerClass;
    }

    public void setConsumerClass(String consumerClass) {
        this.consumerClass = consumerClass;
    }

    public int getConsumerConcurrency() {
        return consumerConcurrency;
    }

    public void setConsumerConcurrency(int consumerConcurrency) {
        this.consumerConcurrency = consumerConcurrency;
    }
}
