/*
 * Reads and writes rows of one queue-message table whose name and database route come from the
 * IStoreDbConfig passed to every method, so the class keeps no state of its own. The table must
 * exist before the other methods run, and initTable ensures that: it creates the table and its
 * indexes. Inserts write all twelve columns. Queries fetch either bare ids, a light set of
 * scheduling columns, or whole rows including the message bytes. Updates and deletes change
 * status, schedule and instance ownership by id list or by vhost. Every statement binds values
 * through ? placeholders, and the order of values in each parameter list must follow the order of
 * the placeholders in the SQL text.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.statistics.QueueMessageStatistics;
import kd.bos.util.StringUtils;

/**
 * All methods are static and build their SQL fresh on each call, so the table name from the config
 * can differ between calls.
 */
public class QueueMessageEntityHelper {

    private static final Log LOGGER = LogFactory.getLog(QueueMessageEntityHelper.class);

    /**
     * Can run on every start. The table is created only when exitsTable reports it missing, and
     * each index statement carries an IF EXISTS or IF NOT EXISTS catalog check, so a second call
     * changes nothing.
     */
    public static void initTable(IStoreDbConfig storeDbConfig) {
        final String routeKey = storeDbConfig.getRouteKey();
        final String tableName = storeDbConfig.getQueueMessageTable();

        final boolean exists = DB.exitsTable(DBRoute.of(routeKey), tableName);
        if(!exists){
            // The constraint name is derived from the table name; for example, table T_MSG gives
            // PK_T_MSG.
            final String pkConstraintName = "PK_" + tableName;
            // The KSQL_USERTABLES guard repeats the existence check inside the statement itself.
            // FSCHTIME and FCREATETIME are NOT NULL, so every insert must supply both times, while
            // FRECONSUMETIME defaults to 0.
            String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tableName + "') \n"
                    + "CREATE TABLE " + tableName + " (\n"
                    + "FID         BIGINT NOT NULL,\n"
                    + "FVHOST      VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FQUEUENAME      VARCHAR(255) NOT NULL DEFAULT ' ',\n"
                    + "FREGION        VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FAPPID        VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FINSTANCEID        VARCHAR(120) NOT NULL DEFAULT ' ',\n"
                    + "FMSGDATA        BLOB,\n"
                    + "FSTATUS     VARCHAR(50) NOT NULL DEFAULT ' ',\n"
                    + "FRECONSUMETIME    INT NOT NULL DEFAULT 0,\n"
                    + "FCREATETIME DATETIME NOT NULL,\n"
                    + "FUPDATETIME DATETIME,\n"
                    + "FSCHTIME DATETIME NOT NULL\n"
                    + ");";
            DB.execute(DBRoute.of(routeKey), createTableSql);

            // The primary key on FID is added by a separate procedure call after the CREATE TABLE,
            // and only on the branch that just created the table.
            String createPkIdSql = "EXEC P_ALTERPK '" + pkConstraintName + "', '" + tableName + "', 'FID', '1'";
            DB.execute(DBRoute.of(routeKey), createPkIdSql);
        }

        String indexName;
        String dropIndexSql;
        String createIndexSql;

        // Drops the four single-column indexes if they are present; for table T the first name
        // checked is IDX_T_FVHOST. The composite index created below covers all four of these
        // columns.
        String[] generalFieldNameArray = new String[]{"FVHOST", "FSTATUS", "FQUEUENAME", "FSCHTIME"};
        for(String tempFieldName: generalFieldNameArray){
            indexName = "IDX_" + tableName + "_" + tempFieldName;
            dropIndexSql = "IF EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') DROP INDEX " + tableName + "." + indexName + ";";
            DB.execute(DBRoute.of(routeKey), dropIndexSql);
        }

        // The three-column index is dropped too, because the five-column index created next begins
        // with the same three columns in the same order.
        indexName = "IDX_" + tableName + "_FVHOST_FSTATUS_FQUEUENAME";
        dropIndexSql = "IF EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') DROP INDEX " + tableName + "." + indexName + ";";
        DB.execute(DBRoute.of(routeKey), dropIndexSql);

        // The columns follow the filter and sort of the status-based queries: equality on fvhost,
        // fstatus and fqueuename, then ordering by fschtime, with fid last.
        indexName = "IDX_" + tableName + "_FVHOST_FSTATUS_FQUEUENAME_FSCHTIME_FID";
        createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') CREATE INDEX " + indexName + " ON " + tableName + " ( FVHOST, FSTATUS, FQUEUENAME, FSCHTIME, FID );";
        DB.execute(DBRoute.of(routeKey), createIndexSql);

        // Lines up with queryList by id list, which filters on fvhost, fid and, optionally,
        // finstanceid.
        indexName = "IDX_" + tableName + "_FVHOST_FID_FINSTANCEID";
        createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '" + indexName + "') CREATE INDEX " + indexName + " ON " + tableName + " ( FVHOST, FID, FINSTANCEID );";
        DB.execute(DBRoute.of(routeKey), createIndexSql);
    }

    /**
     * Writes all twelve columns in one statement and returns DB.execute's result unchanged.
     */
    public static boolean insert(IStoreDbConfig storeDbConfig, QueueMessageEntity entity) {
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String insertSql = "insert into " + msgTable
                + " (fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime,fschtime)"
                + " values(?,?,?,?,?,?,?,?,?,?,?,?);";


        List<Object> insertList = new ArrayList<>();
        // Binding is positional, so these values must stay in exactly the order of the column list
        // in insertSql.
        Collections.addAll(insertList
                , entity.getId()
                , entity.getVhost()
                , entity.getQueueName()
                , entity.getRegion()
                , entity.getAppId()
                , entity.getInstanceId()
                , entity.getMsgData()
                , entity.getStatus()
                , entity.getReConsumeTime()
                , entity.getCreateTime()
                , entity.getUpdateTime()
                , entity.getSchTime()
        );

        return DB.execute(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, insertList.toArray(new Object[0]));
    }

    /**
     * Uses the same statement and value order as insert, building one Object[] per entity so that
     * executeBatch sends them together. Returns true whenever executeBatch returns without
     * throwing; there is no per-row result.
     */
    public static boolean batchInsert(IStoreDbConfig storeDbConfig, List<QueueMessageEntity> entityList) {
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String insertSql = "insert into " + msgTable
                + " (fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime,fschtime)"
                + " values(?,?,?,?,?,?,?,?,?,?,?,?);";

        List<Object[]> paramList = new ArrayList<>(entityList.size());
        for(QueueMessageEntity entity: entityList){
            List<Object> insertList = new ArrayList<>();
            Collections.addAll(insertList
                    , entity.getId()
                    , entity.getVhost()
                    , entity.getQueueName()
                    , entity.getRegion()
                    , entity.getAppId()
                    , entity.getInstanceId()
                    , entity.getMsgData()
                    , entity.getStatus()
                    , entity.getReConsumeTime()
                    , entity.getCreateTime()
                    , entity.getUpdateTime()
                    , entity.getSchTime()
            );
            // Each entity gets its own fresh twelve-element array, so each batch row binds its own
            // values.
            paramList.add(insertList.toArray(new Object[0]));
        }

        DB.executeBatch(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, paramList);

        return true;
    }


    /**
     * Fetches the full row for one id. The mapper returns on the first row it reads, so the result
     * is that row's entity, or null when no row has this fid.
     */
    public static QueueMessageEntity query(IStoreDbConfig storeDbConfig, long id) {
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String selectSql = "select fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime,fschtime"
                + " from " + msgTable
                + " where fid = ?";

        QueueMessageEntity resultEntity = DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, new Object[]{id}, resultSet -> {
            QueueMessageEntity tempResultEntity = null;
            while (resultSet.next()) {
                tempResultEntity = new QueueMessageEntity();
                tempResultEntity.setId(resultSet.getLong("fid"));
                tempResultEntity.setVhost(resultSet.getString("fvhost"));
                tempResultEntity.setQueueName(resultSet.getString("fqueuename"));
                tempResultEntity.setRegion(resultSet.getString("fregion"));
                tempResultEntity.setAppId(resultSet.getString("fappid"));
                tempResultEntity.setInstanceId(resultSet.getString("finstanceid"));
                tempResultEntity.setMsgData(resultSet.getBytes("fmsgdata"));

                tempResultEntity.setStatus(resultSet.getString("fstatus"));
                tempResultEntity.setReConsumeTime(resultSet.getInt("freconsumetime"));
                tempResultEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                tempResultEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                tempResultEntity.setSchTime(resultSet.getTimestamp("fschtime"));

                return tempResultEntity;
            }
            return null;
        });

        return resultEntity;
    }

    /**
     * Returns up to count rows in the given vhost and statuses, earliest fschtime first. Only id,
     * vhost, queue name, status and schedule time are filled, so callers who need the payload must
     * use queryListForMsgdata. A non-empty queueName restricts the result to that queue, and in
     * that case ignoreQueueNameList is not applied at all.
     */
    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, int count, String[] statusArray, String queueName, List<String> ignoreQueueNameList) {
        List<QueueMessageEntity> resultEntityList = new ArrayList<>();
        final String msgTable = storeDbConfig.getQueueMessageTable();

        // count is written into the SQL text itself; for example, count 50 gives select top 50.
        String selectSql = "select top " + count + " fid,fvhost,fqueuename,fstatus,fschtime"
                + " from " + msgTable
                + " where fvhost = ? and fstatus in ";
        List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);

        // Builds one placeholder per status. Three statuses give ?,?,?, and removing the trailing
        // comma yields (?,?,?). statusArray must hold at least one element, because deleteCharAt
        // on an empty builder throws StringIndexOutOfBoundsException.
        StringBuilder statusSb = new StringBuilder();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < statusArray.length; i++) {
            statusSb.append("?").append(",");
        }
        statusSb.deleteCharAt(statusSb.length() - 1);
        selectSql += "(" + statusSb + ")";
        Collections.addAll(selectList, statusArray);

        if (queueName != null && !queueName.equals("")) {
            selectSql += " and fqueuename = ?";
            Collections.addAll(selectList, queueName);
        } else if (ignoreQueueNameList != null && !ignoreQueueNameList.isEmpty()) {

            StringBuilder ignoreSelectSb = new StringBuilder();
            //noinspection Java8CollectionsApi
            for (String s : ignoreQueueNameList) {
                ignoreSelectSb.append("?").append(",");
                selectList.add(s);
            }
            ignoreSelectSb.deleteCharAt(ignoreSelectSb.length() - 1);
            selectSql += " and fqueuename not in (" + ignoreSelectSb + ")";
        }

        // Because the rows are sorted by fschtime, the top count rows are the ones scheduled
        // earliest.
        selectSql += " order by fschtime asc;";

        // The mapper fills the enclosing list and returns null, so the list carries the result,
        // not DB.query's return value.
        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), resultSet -> {
            while (resultSet.next()) {
                QueueMessageEntity tempEntity = new QueueMessageEntity();
                tempEntity.setId(resultSet.getLong("fid"));
                tempEntity.setVhost(resultSet.getString("fvhost"));
                tempEntity.setQueueName(resultSet.getString("fqueuename"));
                tempEntity.setStatus(resultSet.getString("fstatus"));
                tempEntity.setSchTime(resultSet.getTimestamp("fschtime"));

                resultEntityList.add(tempEntity);
            }
            return null;
        });

        return resultEntityList;
    }

    /**
     * Returns up to count rows in the given vhost and statuses with only the id set. This query
     * has no order by, so when more than count rows match, the database chooses which ones come
     * back.
     */
    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, int count, String[] statusArray) {
        List<QueueMessageEntity> resultEntityList = new ArrayList<>(count);
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String selectSql = "select top " + count + " fid"
                + " from " + msgTable
                + " where fvhost = ? and fstatus in ";
        List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);

        StringBuilder statusSb = new StringBuilder();
        for (int i = 0; i < statusArray.length; i++) {
            statusSb.append("?").append(",");
        }
        statusSb.deleteCharAt(statusSb.length() - 1);
        selectSql += "(" + statusSb + ");";
        Collections.addAll(selectList, statusArray);

        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), resultSet -> {
            while (resultSet.next()) {
                QueueMessageEntity tempEntity = new QueueMessageEntity();
                tempEntity.setId(resultSet.getLong("fid"));

                resultEntityList.add(tempEntity);
            }
            return null;
        });

        return resultEntityList;
    }

    /**
     * Returns entities holding only those ids from idList that exist under vhost and, when
     * instanceId is non-empty, belong to that instance; ids that are not found are simply absent.
     * idList must be non-empty for the same deleteCharAt reason as the status lists.
     */
    public static List<QueueMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig, List<Long> idList, String instanceId) {
        List<QueueMessageEntity> resultEntityList = new ArrayList<>(500);

        final String msgTable = storeDbConfig.getQueueMessageTable();

        String selectSql = "select fid"
                + " from " + msgTable
                + " where fvhost = ? and fid in ";
        List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);

        StringBuilder idSb = new StringBuilder();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < idList.size(); i++) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        selectSql += "(" + idSb + ")";
        selectList.addAll(idList);

        if (instanceId != null && !instanceId.isEmpty()) {
            selectSql += " and finstanceid = ?;";
            Collections.addAll(selectList, instanceId);
        }

        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), resultSet -> {
            while (resultSet.next()) {
                QueueMessageEntity tempEntity = new QueueMessageEntity();
                tempEntity.setId(resultSet.getLong("fid"));

                resultEntityList.add(tempEntity);
            }
            return null;
        });

        return resultEntityList;
    }

    /**
     * Loads full rows, message bytes included, for the given ids within vhost. The result follows
     * database order, not the order of idList, and has no entry for ids that are missing or that
     * sit in another vhost.
     */
    public static List<QueueMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig storeDbConfig, List<Long> idList) {
        List<QueueMessageEntity> resultEntityList = new ArrayList<>(idList.size());

        final String msgTable = storeDbConfig.getQueueMessageTable();

        String selectSql = "select fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime,fschtime"
                + " from " + msgTable
                + " where fvhost=? and fid in ";
        List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);

        StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < idList.size(); i++) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        selectSql += "(" + idSb + ");";
        selectList.addAll(idList);

        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), resultSet -> {
            while (resultSet.next()) {
                QueueMessageEntity tempEntity = new QueueMessageEntity();
                tempEntity.setId(resultSet.getLong("fid"));
                tempEntity.setVhost(resultSet.getString("fvhost"));
                tempEntity.setQueueName(resultSet.getString("fqueuename"));
                tempEntity.setRegion(resultSet.getString("fregion"));
                tempEntity.setAppId(resultSet.getString("fappid"));
                tempEntity.setInstanceId(resultSet.getString("finstanceid"));
                tempEntity.setMsgData(resultSet.getBytes("fmsgdata"));

                tempEntity.setStatus(resultSet.getString("fstatus"));
                tempEntity.setReConsumeTime(resultSet.getInt("freconsumetime"));
                tempEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                tempEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                tempEntity.setSchTime(resultSet.getTimestamp("fschtime"));

                resultEntityList.add(tempEntity);
            }
            return null;
        });

        return resultEntityList;
    }


    /**
     * Like the filtered queryList, but returns full rows with the message bytes. queueName and
     * instanceId each add an equality filter only when non-empty, and both can apply together.
     * Sorting by fschtime makes the top count rows the earliest scheduled.
     */
    public static List<QueueMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig storeDbConfig, int count, String[] statusArray, String queueName, String instanceId) {
        List<QueueMessageEntity> resultEntityList = new ArrayList<>(count);
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String selectSql =
                "select top " + count + " fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,freconsumetime,fcreatetime,fupdatetime,fschtime"
                + " from " + msgTable
                + " where fvhost=? and fstatus in ";
        List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);

        StringBuilder statusSb = new StringBuilder();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < statusArray.length; i++) {
            statusSb.append("?").append(",");
        }
        statusSb.deleteCharAt(statusSb.length()-1);
        selectSql += "(" + statusSb + ")";
        Collections.addAll(selectList, statusArray);

        if (queueName != null && !queueName.isEmpty()) {
            selectSql += " and fqueuename = ?";
            Collections.addAll(selectList, queueName);
        }
        if (instanceId != null && !instanceId.isEmpty()) {
            selectSql += " and finstanceid = ?";
            Collections.addAll(selectList, instanceId);
        }

        selectSql += " order by fschtime asc;";

        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), resultSet -> {
            while (resultSet.next()) {
                QueueMessageEntity tempEntity = new QueueMessageEntity();
                tempEntity.setId(resultSet.getLong("fid"));
                tempEntity.setVhost(resultSet.getString("fvhost"));
                tempEntity.setQueueName(resultSet.getString("fqueuename"));
                tempEntity.setRegion(resultSet.getString("fregion"));
                tempEntity.setAppId(resultSet.getString("fappid"));
                tempEntity.setInstanceId(resultSet.getString("finstanceid"));
                tempEntity.setMsgData(resultSet.getBytes("fmsgdata"));

                tempEntity.setStatus(resultSet.getString("fstatus"));
                tempEntity.setReConsumeTime(resultSet.getInt("freconsumetime"));
                tempEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
                tempEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
                tempEntity.setSchTime(resultSet.getTimestamp("fschtime"));

                resultEntityList.add(tempEntity);
            }
            return null;
        });

        return resultEntityList;
    }

    /**
     * Sets the status and update time on the rows whose fid is in idList, and also sets
     * finstanceid when instanceId is non-empty. A non-empty whereStatus limits the change to rows
     * currently in one of those statuses; rows in any other status stay unchanged. Returns the
     * number of affected rows, or 0 at once for a null or empty list without running a statement.
     */
    public static int updateList(IStoreDbConfig storeDbConfig, List<Long> idList, String status, String[] whereStatus, String instanceId) {
        if(idList == null || idList.isEmpty()){
            return 0;
        }
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String updateSql = "update " + msgTable
                + " set "
                + (StringUtils.isNotEmpty(instanceId)?"finstanceid=?,":"")
                + "fstatus=?,fupdatetime=? where fid in ";

        List<Object> updateList = new ArrayList<>();

        // The instanceId value goes first because its placeholder comes first in the SET clause.
        // For example, instanceId i1, status S, ids 7 and 8 and whereStatus {W} give set
        // finstanceid=?,fstatus=?,fupdatetime=? where fid in (?,?) and fstatus in (?), bound to
        // i1, S, now, 7, 8, W.
        if (StringUtils.isNotEmpty(instanceId)) {
            Collections.addAll(updateList, instanceId);
        }
        // The update time comes from this JVM's clock, not from the database.
        Collections.addAll(updateList, status, new Date());

        StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < idList.size(); i++) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        updateSql += "(" + idSb + ")";
        updateList.addAll(idList);

        if (whereStatus != null && whereStatus.length > 0) {
            StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < whereStatus.length; i++) {
                statusSb.append("?").append(",");
                updateList.add(whereStatus[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            updateSql += " and fstatus in (" + statusSb + ")";
        }

        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray(new Object[0]));
    }

    /**
     * Changes the status and update time on every row of vhost owned by instanceId, optionally
     * only those whose status is in whereStatus, and returns the number of rows changed.
     * instanceId is always bound, never skipped; with null, finstanceid = NULL is unknown in SQL,
     * so no row matches.
     */
    public static int updateList(String vhost, IStoreDbConfig storeDbConfig, String status, String[] whereStatus, String instanceId) {

        final String msgTable = storeDbConfig.getQueueMessageTable();

        String updateSql = "update " + msgTable
                + " set fstatus=?,fupdatetime=? where fvhost=? and finstanceid=?";

        List<Object> updateList = new ArrayList<>();
        Collections.addAll(updateList, status, new Date(), vhost, instanceId);

        if (whereStatus != null && whereStatus.length > 0) {
            StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < whereStatus.length; i++) {
                statusSb.append("?").append(",");
                updateList.add(whereStatus[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            updateSql += " and fstatus in (" + statusSb + ")";
        }

        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray(new Object[0]));
    }

    /**
     * Changes the status only; passing -1 as reconsumeTime leaves the re-consume count and the
     * schedule time untouched.
     */
    public static boolean update(IStoreDbConfig storeDbConfig, long id, String status) {
        return update(storeDbConfig, id, status, -1, null);
    }

    /**
     * When reconsumeTime is positive, also sets the re-consume count and the schedule time, with
     * no condition on the current status.
     */
    public static boolean update(IStoreDbConfig storeDbConfig, long id, String status, Integer reconsumeTime, Date schDate) {
        return update(storeDbConfig, id, status, reconsumeTime, schDate, null);
    }

    /**
     * Changes the status only if the row's current status is in whereStatus, leaving the
     * re-consume count and schedule time as they are.
     */
    public static boolean update(IStoreDbConfig storeDbConfig, long id, String status, String[] whereStatus) {
        return update(storeDbConfig, id, status, -1, null, whereStatus);
    }

    /**
     * Returns true when at least one row changed, so false means the id is missing or, with
     * whereStatus, the row was not in one of those statuses. reconsumeTime must be non-null,
     * because the > 0 check unboxes it.
     */
    public static boolean update(IStoreDbConfig storeDbConfig, long id, String status, Integer reconsumeTime, Date schDate, String[] whereStatus) {

        final String msgTable = storeDbConfig.getQueueMessageTable();

        String updateSql = "update " + msgTable
                + " set fstatus=?,fupdatetime=?";
        List<Object> updateList = new ArrayList<>();
        Collections.addAll(updateList, status, new Date());

        // Zero or a negative value leaves freconsumetime and fschtime alone. For example,
        // reconsumeTime 3, id 42 and whereStatus {A, B} give set
        // fstatus=?,fupdatetime=?,freconsumetime=?,fschtime=? where fid = ? and fstatus in (?,?),
        // bound to status, now, 3, schDate, 42, A, B.
        if (reconsumeTime > 0) {
            updateSql += ",freconsumetime=?,fschtime=?";
            Collections.addAll(updateList, reconsumeTime, schDate);
        }

        // The id is added after the optional schedule values because its placeholder follows them
        // in the SQL text.
        updateSql += " where fid = ?";
        Collections.addAll(updateList, id);

        if (whereStatus != null && whereStatus.length > 0) {
            StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < whereStatus.length; i++) {
                statusSb.append("?").append(",");
                updateList.add(whereStatus[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            updateSql += " and fstatus in (" + statusSb + ")";
        }


        boolean flag = false;

        final int updateSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), updateSql, updateList.toArray(new Object[0]));

        if (updateSize > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Deletes the rows with the given ids regardless of vhost or status and returns the number
     * deleted. A null or empty list returns 0 without running a statement.
     */
    public static int deleteIdList(IStoreDbConfig storeDbConfig, List<Long> idList) {
        if(idList == null || idList.isEmpty()){
            return 0;
        }

        final String msgTable = storeDbConfig.getQueueMessageTable();

        String deleteSql = "delete from " + msgTable + " where fid in ";
        List<Object> deleteList = new ArrayList<>();

        StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < idList.size(); i++) {
            idSb.append("?").append(",");
        }
        idSb.deleteCharAt(idSb.length() - 1);
        deleteSql += "(" + idSb + ")";
        deleteList.addAll(idList);


        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), deleteSql, deleteList.toArray(new Object[0]));
    }

    /**
     * Deletes rows of vhost, narrowed by each optional filter that is given: the queue name, a
     * creation time strictly before beforeDate, and the status list. With all three absent, every
     * row of the vhost is deleted. Returns the number of rows deleted.
     */
    public static int deleteList(String vhost, IStoreDbConfig storeDbConfig, String queueName, Date beforeDate, String[] whereStatus) {
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String deleteSql = "delete from " + msgTable + " where fvhost = ?";
        List<Object> deleteList = new ArrayList<>();
        deleteList.add(vhost);

        if(StringUtils.isNotEmpty(queueName)){
            deleteSql += " and fqueueName = ?";
            deleteList.add(queueName);
        }

        if(beforeDate != null){
            deleteSql += " and fcreatetime < ?";
            deleteList.add(beforeDate);
        }


        if (whereStatus != null && whereStatus.length > 0) {
            StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < whereStatus.length; i++) {
                statusSb.append("?").append(",");
                deleteList.add(whereStatus[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            deleteSql += " and fstatus in (" + statusSb + ")";
        }


        return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), deleteSql, deleteList.toArray(new Object[0]));
    }


    /**
     * Counts the rows for one queue in vhost, optionally limited to statusArray; here a null or
     * empty statusArray simply drops the status filter. Grouping by fqueuename while filtering on
     * a single queue yields at most one row, whose count is returned.
     */
    public static int count(String vhost, IStoreDbConfig storeDbConfig, String queueName, String[] statusArray){
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String selectSql = "select count(*) countSize,fqueuename"
                + " from " + msgTable
                + " where fvhost=? and fqueuename=?";

        List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);
        selectList.add(queueName);

        if(statusArray != null && statusArray.length > 0){
            StringBuilder statusSb = new StringBuilder();
            for (int i = 0; i < statusArray.length; i++) {
                statusSb.append("?").append(",");
                selectList.add(statusArray[i]);
            }
            statusSb.deleteCharAt(statusSb.length() - 1);
            selectSql += " and fstatus in (" + statusSb + ")";
        }

        selectSql += " group by fqueuename order by countSize desc;";

        Integer countSize = DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), resultSet -> {
            while (resultSet.next()) {
                return resultSet.getInt("countSize");
            }
            return 0;
        });

        // With no matching rows there is no group, so the mapper's fallback of 0 applies, and a
        // null from DB.query is mapped to 0 as well.
        return countSize == null ? 0 : countSize;
    }

    /**
     * Returns one entry per queue-and-status pair in vhost, or only for queueName when it is
     * non-empty, largest count first. For example, queue q with 5 rows in A and 2 in B yields (5,
     * q, A) then (2, q, B). Pairs with no rows do not appear.
     */
    public static List<QueueMessageStatistics> countStatus(String vhost, IStoreDbConfig storeDbConfig, String queueName){
        List<QueueMessageStatistics> resultStatisticsList = new ArrayList<>(8);
        final String msgTable = storeDbConfig.getQueueMessageTable();

        String selectSql = "select count(*) countSize,fqueuename,fstatus"
                + " from " + msgTable
                + " where fvhost=?";

        List<Object> selectList = new ArrayList<>();
        selectList.add(vhost);

        if(StringUtils.isNotEmpty(queueName)){
            selectSql += " and fqueuename=?";
            selectList.add(queueName);
        }


        selectSql += " group by fqueuename,fstatus order by countSize desc;";

        DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), resultSet -> {
            while (resultSet.next()) {
                QueueMessageStatistics tempStatistics = new QueueMessageStatistics();
                tempStatistics.setCountSize(resultSet.getInt("countSize"));
                tempStatistics.setQueueName(resultSet.getString("fqueuename"));
                tempStatistics.setStatus(resultSet.getString("fstatus"));
                resultStatisticsList.add(tempStatistics);
            }
            return null;
        });

        return resultStatisticsList;
    }
}
