/*
 * Creates the queue table and maps its rows to QueueEntity objects. Every method takes an
 * IStoreDbConfig, which supplies the route key for DBRoute and the table name, so one helper
 * serves whichever table a config names. initTable is expected to run first, so that the table,
 * its primary key on FID, the unique index on FREALNAME and the plain index on FVHOST all exist.
 * insert writes all eleven columns. query and update match a row by real name, delete matches by
 * FNAME, and queryList returns all rows of one vhost.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueEntity;

public class QueueEntityHelper {

    /**
     * Table creation and the primary key happen only when exitsTable reports the table missing.
     * The index statements after that block run on every call.
     */
    public static void initTable(IStoreDbConfig storeDbConfig){
        final String routeKey = storeDbConfig.getRouteKey();
        final String tableName = storeDbConfig.getQueueTable();
        final boolean exists = DB.exitsTable(DBRoute.of(routeKey),tableName);
        if(!exists){
            // For example, a table named T_Q yields the constraint name PK_T_Q.
            final String pkConstraintName = "PK_"+tableName;
            // The IF NOT EXISTS guard against KSQL_USERTABLES makes the database skip the CREATE
            // if the table appears between the exitsTable check and this statement.
            String createTableGuard = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "') \n";
            final String createTableSql = createTableGuard+"CREATE TABLE "+tableName+" ("
            +"\nFID         BIGINT NOT NULL,"//id
            +"\nFVHOST      VARCHAR(50) NOT NULL DEFAULT ' ',"//vhost
            +"\nFNAME        VARCHAR(255) NOT NULL DEFAULT ' ',"//name
            +"\nFREALNAME        VARCHAR(255) NOT NULL DEFAULT ' ',"//realName
            +"\nFREGION        VARCHAR(50) NOT NULL DEFAULT ' ',"//region
            +"\nFAPPID        VARCHAR(50) NOT NULL DEFAULT ' ',"//appId
            +"\nFSEQUENTIAL CHAR(1) NOT NULL DEFAULT ' ',"//sequential
            +"\nFCREATETIME DATETIME NOT NULL,"//createTime
            +"\nFUPDATETIME DATETIME,"//updateTime
            +"\nFCONSUMERCLASS   VARCHAR(255) NOT NULL DEFAULT ' ',"//consumerClass
            +"\nFCONSUMERCONCURRENCY INT NOT NULL DEFAULT 0"//consumerConcurrency
            +"\n);";
            DB.execute(DBRoute.of(routeKey),createTableSql);
            // The primary key on FID is added through P_ALTERPK after the CREATE, not inline. It
            // runs only on the creation path, so an existing table is assumed to already have it.
            String pkIdSql = "EXEC P_ALTERPK '"+pkConstraintName+"', '"+tableName+"', 'FID', '1'";
            DB.execute(DBRoute.of(routeKey),pkIdSql);
        }
        // Each index statement is guarded by a KSQL_INDEXES lookup. Repeated calls are therefore
        // harmless, and an existing table that lacks an index receives it.
        String createIndexSql = "";
        // FREALNAME gets a unique index. As a result, query can read only the first row, and
        // inserting a second row with the same real name fails in the database. For table T_Q the
        // index name is IDX_T_Q_FREALNAME.
        String generalFieldNameArray[] = {"FREALNAME"};
        String indexName = null;
        for(String fieldName:generalFieldNameArray){
            indexName = "IDX_"+tableName+"_"+fieldName;
            createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') CREATE UNIQUE INDEX "+indexName+" ON "+tableName+" ( "+fieldName+" );";
            DB.execute(DBRoute.of(routeKey),createIndexSql);
        }
        // FVHOST gets a non-unique index, which backs the vhost filter in queryList.
        generalFieldNameArray = new String[]{"FVHOST"};
        for(String fieldName:generalFieldNameArray){
            indexName = "IDX_"+tableName+"_"+fieldName;
            createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') CREATE INDEX "+indexName+" ON "+tableName+" ( "+fieldName+" );";
            DB.execute(DBRoute.of(routeKey),createIndexSql);
        }
    }

    public static boolean insert(IStoreDbConfig storeDbConfig,QueueEntity queueEntity) {
        final String queueTable = storeDbConfig.getQueueTable();
        // The eleven placeholders bind in the order of the column list. The arguments in the
        // addAll below must keep that same order.
        String insertSql = "insert into "+queueTable+" (fid,fvhost,fname,frealname,fregion,fappid,fsequential,fcreatetime,fupdatetime,fconsumerclass,fconsumerconcurrency) values(?,?,?,?,?,?,?,?,?,?,?);";
        final List<Object> insertList = new ArrayList<Object>();
        Collections.addAll(insertList,queueEntity.getId(),queueEntity.getVhost(),queueEntity.getName(),queueEntity.getRealName(),queueEntity.getRegion(),queueEntity.getAppId(),queueEntity.isSequential(),queueEntity.getCreateTime(),queueEntity.getUpdateTime(),queueEntity.getConsumerClass(),queueEntity.getConsumerConcurrency());

        // The result is whatever DB.execute reports. No existence check is made first, so a
        // duplicate FID or real name is left to the database constraints.
        return DB.execute(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, insertList.toArray(new Object[0]));
    }

    public static QueueEntity query(IStoreDbConfig storeDbConfig,String queueRealName) {
        final String queueTable = storeDbConfig.getQueueTable();
        final String selectSql = "select fid,fvhost,fname,frealname,fregion,fappid,fsequential,fcreatetime,fupdatetime,fconsumerclass,fconsumerconcurrency from "+queueTable+" where frealname = ?";
        // The handler builds an entity from the first row only. It returns null when no row
        // matches, so callers must handle null.
        QueueEntity resultEntity = DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, new Object[]{queueRealName},
                (ResultSet resultSet) -> {

                        if(resultSet.next()){
                            final QueueEntity tempResultEntity = new QueueEntity();
                            tempResultEntity.setId(resultSet.getLong("fid"));
                            tempResultEntity.setVhost(resultSet.getString("fvhost"));
                            tempResultEntity.setName(resultSet.getString("fname"));
                            tempResultEntity.setRealName(resultSet.getString("frealname"));
                            tempResultEntity.setRegion(resultSet.getString("fregion"));
                            tempResultEntity.setAppId(resultSet.getString("fappid"));
                            tempResultEntity.setSequential(resultSet.getBoolean("fsequential"));
                            tempResultEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                            tempResultEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                            tempResultEntity.setConsumerClass(resultSet.getString("fconsumerclass"));
                            tempResultEntity.setConsumerConcurrency(resultSet.getInt("fconsumerconcurrency"));
                            return tempResultEntity;
                        }else {
                            return null;
                        }
                });

        return resultEntity;
    }

    public static boolean update(IStoreDbConfig storeDbConfig,QueueEntity queueEntity) {
        final String queueTable = storeDbConfig.getQueueTable();
        // Rows are matched on frealname, and id, frealname and fcreatetime are never changed.
        // fupdatetime gets the current time from new Date(), not the entity's own update time.
        final String updateSql = "update "+queueTable+" set fvhost=?,fname=?,fregion=?,fappid=?,fsequential=?,fconsumerClass=?,fconsumerConcurrency=?,fupdatetime=? where frealname=?";
        final List<Object> updateList = new ArrayList<Object>();
        // Bind order follows the SET list, with the real name last for the WHERE clause.
        Collections.addAll(updateList,queueEntity.getVhost(),queueEntity.getName(),queueEntity.getRegion(),queueEntity.getAppId(),queueEntity.isSequential(),queueEntity.getConsumerClass(),queueEntity.getConsumerConcurrency(),new Date(),queueEntity.getRealName());

        boolean flag = false;
        final int updateSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray(new Object[0]));
        // The method returns true when at least one row changed, and false when no row has this
        // real name.
        if(updateSize > 0){
            flag = true;
        }
        return flag;
    }

    public static boolean delete(IStoreDbConfig storeDbConfig,String queueName) {
        final String queueTable = storeDbConfig.getQueueTable();
        // This deletes by FNAME, not FREALNAME, so the argument must be the queue's name. FNAME
        // has no unique index, so one call can remove several rows.
        String deleteSql = "delete from "+queueTable+" where fname = ?";
        boolean flag = false;
        final int deleteSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), deleteSql,new Object[]{queueName});
        if(deleteSize > 0){
            flag = true;
        }
        return flag;
    }

    /**
     * 查询队列
     */
    public static List<QueueEntity> queryList(String vhost, IStoreDbConfig storeDbConfig) {
        // The handler below fills this list and returns null, and the return value of DB.query is
        // ignored. An unmatched vhost therefore yields an empty list, never null. The capacity of
        // 1000 only presizes the list.
        final List<QueueEntity> resultEntityList = new ArrayList<>(1000);
        final String queueTable = storeDbConfig.getQueueTable();
        final String selectSql = "select fid,fvhost,fname,frealname,fregion,fappid,fsequential,fcreatetime,fupdatetime,fconsumerclass,fconsumerconcurrency from "+queueTable+" where fvhost=?";
        final List<Object> selectList = new ArrayList<Object>();
        selectList.add(vhost);

        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]),
                (ResultSet resultSet) -> {

                        // Each row is mapped the same way as in query. Every matching row is
                        // added, in the order the database returns them.
                        while (resultSet.next()){
                            final QueueEntity tempResultEntity = new QueueEntity();
                            tempResultEntity.setId(resultSet.getLong("fid"));
                            tempResultEntity.setVhost(resultSet.getString("fvhost"));
                            tempResultEntity.setName(resultSet.getString("fname"));
                            tempResultEntity.setRealName(resultSet.getString("frealname"));
                            tempResultEntity.setRegion(resultSet.getString("fregion"));
                            tempResultEntity.setAppId(resultSet.getString("fappid"));
                            tempResultEntity.setSequential(resultSet.getBoolean("fsequential"));
                            tempResultEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                            tempResultEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                            tempResultEntity.setConsumerClass(resultSet.getString("fconsumerclass"));
                            tempResultEntity.setConsumerConcurrency(resultSet.getInt("fconsumerconcurrency"));
                            resultEntityList.add(tempResultEntity);
                        }
                        return null;
                });
        return resultEntityList;
    }


}
