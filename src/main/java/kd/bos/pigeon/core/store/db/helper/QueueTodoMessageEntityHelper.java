/*
 * Reads and writes rows of the to-do message table whose name comes from an IStoreDbConfig, and
 * every statement runs on the database route built from that config's route key. initTable creates
 * the table, its primary key and its index layout. insert and batchInsert write whole rows. The
 * query methods load rows by id, by vhost and creation date, or by vhost, status and optional
 * queue name. The update, delete and statistics methods change status, remove rows or aggregate by
 * queue and status. The methods are static and share no state, but they all need the table that
 * initTable creates. Each query binds its values as parameters in the same order as its "?"
 * placeholders.
 */
package kd.bos.pigeon.core.store.db.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.core.data.PigeonNoRouteQueueNameWrapper;
import kd.bos.pigeon.core.store.db.IStoreDbConfig;
import kd.bos.pigeon.core.store.db.entity.QueueMessageEntity;
import kd.bos.pigeon.core.store.db.entity.QueueTodoMessageEntity;
import kd.bos.pigeon.core.store.db.statistics.QueueMessageStatistics;
import kd.bos.util.StringUtils;

public class QueueTodoMessageEntityHelper {
	
	private static final Log LOGGER = LogFactory.getLog(QueueTodoMessageEntityHelper.class);

	/**
	 * Creates the table and its key only when DB.exitsTable reports the table missing. The index
	 * work below runs on every call: it drops any of four single-column indexes and ensures the
	 * composite index exists. Calling this again on an existing table therefore leaves the same
	 * index set.
	 */
	public static void initTable(IStoreDbConfig storeDbConfig) {
		String routeKey = storeDbConfig.getRouteKey();
		String tableName = storeDbConfig.getQueueTodoMessageTable();
		boolean exists = DB.exitsTable(DBRoute.of(routeKey), tableName);
		if(!exists) {
			// 创建主键
			String pkConstraintName = "PK_" + tableName;
			// The KSQL_USERTABLES check repeats the existence test inside the statement itself. If
			// another node creates the table between exitsTable and this execute, the CREATE is
			// skipped instead of failing. String columns default to a single space, and only
			// FMSGDATA and FUPDATETIME may be null.
			String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = " 
					+ "'" + tableName + "') \n"
					+ "CREATE TABLE " + tableName + " (\n"
					+ "FID			BIGINT NOT NULL,\n"
					+ "FVHOST		VARCHAR(50) NOT NULL DEFAULT ' ',\n"
					+ "FQUEUENAME		VARCHAR(255) NOT NULL DEFAULT ' ',\n"
					+ "FREGION        VARCHAR(50) NOT NULL DEFAULT ' ',\n"
					+ "FAPPID        VARCHAR(50) NOT NULL DEFAULT ' ',\n"
					+ "FINSTANCEID        VARCHAR(120) NOT NULL DEFAULT ' ',\n"
					+ "FMSGDATA        BLOB,\n"
					+ "FSTATUS		VARCHAR(50) NOT NULL DEFAULT ' ',\n"
					+ "FRECONSUMETIME 	INT NOT NULL DEFAULT 0,\n"
					+ "FCREATETIME	DATETIME NOT NULL,\n"
					+ "FUPDATETIME	DATETIME,\n"
					+ "FSCHTIME	DATETIME NOT NULL\n"
					+ ");";
			
			DB.execute(DBRoute.of(routeKey), createTableSql);
			
			// The primary key on FID is added by a separate procedure call after the table exists.
			// This runs only in the creation branch, so an existing table keeps whatever key it
			// already has.
			String createPkIdSql = "EXEC P_ALTERPK '" 
			+ pkConstraintName
			+ "', '"
			+ tableName +"', 'FID', '1'";
			
			DB.execute(DBRoute.of(routeKey), createPkIdSql);
			
		}
		// Each listed column's single-column index is dropped if present. For a table named T_Q,
		// the first statement targets IDX_T_Q_FVHOST.
		String[] generalFieldNameArray = {"FVHOST","FSTATUS","FQUEUENAME","FSCHTIME"};
		for(String tempFieldName : generalFieldNameArray) {
			String indexName = "IDX_" + tableName +"_" + tempFieldName;
			String dropIndexSql = "IF EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = " 
					+ "'" + indexName + "') DROP INDEX " + tableName +"." + indexName+ ";";
			DB.execute(DBRoute.of(routeKey), dropIndexSql);
		}
		// The composite (FVHOST, FCREATETIME) index matches the filter used by queryList(vhost,
		// storeDbConfig, count, beforeDate).
		String indexName = "IDX_" + tableName +"_FVHOST_FCREATETIME";
		String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = " 
				+ "'" + indexName + "') CREATE INDEX " + indexName + " ON " + tableName +" ( FVHOST, FCREATETIME );";
		DB.execute(DBRoute.of(routeKey), createIndexSql);
	}
	
	/**
	 * Writes one row with all twelve columns and returns the boolean that DB.execute reports for
	 * the statement.
	 */
	public static boolean insert(IStoreDbConfig storeDbConfig, QueueTodoMessageEntity entity) {
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		
		String insertSql = "insert into " + msgTable + " (fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,"
				+ "freconsumetime,fcreatetime,fupdatetime,fschtime) values(?,?,?,?,?,?,?,?,?,?,?,?);";
		List<Object> insertList = new ArrayList<Object>();

		// The values must follow the column order in insertSql. Adding or moving a column means
		// changing both lists together, as batchInsert does.
		Collections.addAll(insertList, 
				entity.getId(),
				entity.getVhost(),
				entity.getQueueName(),
				entity.getRegion(),
				entity.getAppId(),
				entity.getInstanceId(),
				entity.getMsgData(),
				entity.getStatus(),
				entity.getReConsumeTime(),
				entity.getCreateTime(),
				entity.getUpdateTime(),
				entity.getSchTime());
		return DB.execute(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, insertList.toArray(new Object[0]));
	}
	
	/**
	 * Builds one parameter array per entity, in the same column order as insert, and sends them as
	 * a single batch. The method returns true whenever executeBatch finishes without throwing. An
	 * empty list produces an empty batch.
	 */
	public static boolean batchInsert(IStoreDbConfig storeDbConfig, List<QueueTodoMessageEntity> entityList) {
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		
		String insertSql = "insert into " + msgTable + " (fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,"
				+ "freconsumetime,fcreatetime,fupdatetime,fschtime) values(?,?,?,?,?,?,?,?,?,?,?,?);";
		List<Object[]> paramList = new ArrayList<Object[]>(entityList.size());
		
		// The loop variable is typed as QueueMessageEntity, so the getters are reached through
		// that type.
		for(QueueMessageEntity entity : entityList) {
			
			List<Object> insertList = new ArrayList<Object>();
			Collections.addAll(insertList, 
					entity.getId(),
					entity.getVhost(),
					entity.getQueueName(),
					entity.getRegion(),
					entity.getAppId(),
					entity.getInstanceId(),
					entity.getMsgData(),
					entity.getStatus(),
					entity.getReConsumeTime(),
					entity.getCreateTime(),
					entity.getUpdateTime(),
					entity.getSchTime());
			paramList.add(insertList.toArray(new Object[0]));
		}
		DB.executeBatch(DBRoute.of(storeDbConfig.getRouteKey()), insertSql, paramList);
		return true;
	}
	
	/**
	 * Loads one full row, including the fmsgdata payload, by fid. Only the first result row is
	 * read, and the method returns null when no row has that id.
	 */
	public static QueueTodoMessageEntity query(IStoreDbConfig storeDbConfig, long id) {
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		String selectSql = "select fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,"
				+ "freconsumetime,fcreatetime,fupdatetime,fschtime from "+msgTable+" where fid = ?";

		QueueTodoMessageEntity resultEntity = DB.query(DBRoute.of(storeDbConfig.getRouteKey())
				, selectSql, new Object[] {id}, new ResultSetHandler<QueueTodoMessageEntity>() {

					@Override
					public QueueTodoMessageEntity handle(ResultSet resultSet) throws Exception {
						if(resultSet.next()) {
							QueueTodoMessageEntity tempResultEntity = new QueueTodoMessageEntity();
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
					}
				});
		return resultEntity;
	}
	
	/**
	 * 返回查询结果的列表(仅包含id)
	 * @param vhost
	 * @param storeDbConfig
	 * @param count
	 * @param beforeDate
	 * @return
	 */
	public static List<QueueTodoMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig,int count, Date beforeDate){
		// The list is pre-sized to count because TOP caps the number of returned rows at count.
		List<QueueTodoMessageEntity> resultEntityList = new ArrayList<QueueTodoMessageEntity>(count);
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		// count is concatenated into the SQL rather than bound, so count 100 gives "select top 100
		// fid ...". Rows must be strictly older than beforeDate. There is no ORDER BY, so when
		// more than count rows match, the database decides which ones come back. Only ids are
		// filled in the entities.
		String selectSql =  "select top " +count +" fid from "+msgTable+" where fvhost = ? and fcreatetime < ?" ;
		List<Object> selectList = new ArrayList<Object>();
		
		selectList.add(vhost);
		selectList.add(beforeDate);
		// The handler adds to the outer list and returns null. The method's result is that list,
		// not the return value of DB.query.
		DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					QueueTodoMessageEntity tempEntity = new QueueTodoMessageEntity();
					tempEntity.setId(resultSet.getLong("fid"));
					resultEntityList.add(tempEntity);
				}
				return null;
			}
		});
		return resultEntityList;
	}
	
	/**
	 * 不包含fmsgdata字段的查询
	 * @param vhost
	 * @param storeDbConfig
	 * @param count
	 * @param statusArray 状态数组
	 * @param queueName 消息队列名
	 * @return
	 */
	 public static List<QueueTodoMessageEntity> queryList(String vhost, IStoreDbConfig storeDbConfig,int count, String[] statusArray, String queueName) {
			List<QueueTodoMessageEntity> resultEntityList = new ArrayList<QueueTodoMessageEntity>(count);
			String msgTable = storeDbConfig.getQueueTodoMessageTable();
			// Selects every column except fmsgdata, so the returned entities have no payload set.
			// Otherwise this mirrors queryListForMsgdata.
			String selectSql =  "select top " +count +" fid,fvhost,fqueuename,fregion,fappid,finstanceid,fstatus,"
					+ "freconsumetime,fcreatetime,fupdatetime,fschtime from "+msgTable 
					+" where fvhost = ? and fstatus in ";
			List<Object> selectList = new ArrayList<Object>();
			selectList.add(vhost);
			StringBuilder statusSb = new StringBuilder();
			// Adds one placeholder per status, so {"A","B"} becomes "(?,?)". statusArray must hold
			// at least one entry. With none, the builder stays empty and deleteCharAt(-1) throws.
			for(int i =0; i < statusArray.length; i++){
				statusSb.append("?").append(",");
			}
			// Removes the trailing comma left by the loop.
			statusSb.deleteCharAt(statusSb.length()-1);
			selectSql = selectSql + "(" + statusSb + ")";
			// Statuses are bound after vhost and before the queue name, matching the placeholder
			// order in selectSql.
			Collections.addAll(selectList, statusArray);
			// A null or empty queueName adds no queue filter, so rows from every queue in the
			// vhost qualify.
			if(queueName != null && ! queueName.equals("")){
				selectSql = selectSql + " and fqueuename = ?";
				Collections.addAll(selectList, queueName);
			}
			// Ascending fschtime combined with TOP returns the count earliest-scheduled matching
			// rows.
			selectSql = selectSql + " order by fschtime asc;";
			DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), new ResultSetHandler<Object>() {
				@Override
				public Object handle(ResultSet resultSet) throws Exception {
					while(resultSet.next()) {
						QueueTodoMessageEntity tempEntity = new QueueTodoMessageEntity();
						tempEntity.setId(resultSet.getLong("fid"));
						tempEntity.setVhost(resultSet.getString("fvhost"));
						tempEntity.setQueueName(resultSet.getString("fqueuename"));
						tempEntity.setRegion(resultSet.getString("fregion"));
						tempEntity.setAppId(resultSet.getString("fappid"));
						tempEntity.setInstanceId(resultSet.getString("finstanceid"));
						tempEntity.setStatus(resultSet.getString("fstatus"));
						tempEntity.setReConsumeTime(resultSet.getInt("freconsumetime"));
						tempEntity.setCreateTime(resultSet.getTimestamp("fcreatetime"));
						tempEntity.setUpdateTime(resultSet.getTimestamp("fupdatetime"));
						tempEntity.setSchTime(resultSet.getTimestamp("fschtime"));
						resultEntityList.add(tempEntity);
					}
					return null;
				}
			});
			return resultEntityList;
		}
	 
	 
	 /**
		 * 包含fmsgdata字段的查询,按fschtime升序排序
		 * @param vhost
		 * @param storeDbConfig
		 * @param count 数据量
		 * @param statusArray 状态数组
		 * @param queueName 消息队列名
		 * @return
		 */
		public static List<QueueTodoMessageEntity> queryListForMsgdata(String vhost, IStoreDbConfig storeDbConfig,int count, String[] statusArray, String queueName) {
			List<QueueTodoMessageEntity> resultEntityList = new ArrayList<QueueTodoMessageEntity>(count);
			String msgTable = storeDbConfig.getQueueTodoMessageTable();
			// Unlike the other status query, this one selects fmsgdata, so each entity carries its
			// payload bytes.
			String selectSql =  "select top " +count +" fid,fvhost,fqueuename,fregion,fappid,finstanceid,fmsgdata,fstatus,"
					+ "freconsumetime,fcreatetime,fupdatetime,fschtime from "+msgTable 
					+" where fvhost = ? and fstatus in ";
			List<Object> selectList = new ArrayList<Object>();
			selectList.add(vhost);
			StringBuilder statusSb = new StringBuilder();
			// Same placeholder construction as in queryList, with the same rule that statusArray
			// must not be empty.
			for(int i =0; i < statusArray.length; i++){
				statusSb.append("?").append(",");
			}
			statusSb.deleteCharAt(statusSb.length()-1);
			selectSql = selectSql + "(" + statusSb + ")";
			Collections.addAll(selectList, statusArray);
			// A null or empty queueName leaves out the queue condition and its parameter.
			if(queueName != null && ! queueName.equals("")){
				selectSql = selectSql + " and fqueuename = ?";
				Collections.addAll(selectList, queueName);
			}
			selectSql = selectSql + " order by fschtime asc;";
			DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), new ResultSetHandler<Object>() {
				@Override
				public Object handle(ResultSet resultSet) throws Exception {
					while(resultSet.next()) {
						QueueTodoMessageEntity tempEntity = new QueueTodoMessageEntity();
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
				}
			});
			return resultEntityList;
		}
	
	
	
	/**
	 * 更新待执行的消息消息
	 * @param storeDbConfig
	 * @param idList
	 * @param status 消息状态
	 * @return
	 */
	public static boolean updateList(IStoreDbConfig storeDbConfig, List<Long> idList, String status) {
		if(idList == null || idList.isEmpty()) {
			return false;
		}
		
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		String updateSql = "update " + msgTable + " set fstatus=?,fupdatetime=? where fid in ";
		List<Object> updateList = new ArrayList<Object>();
		// status and the timestamp are added first because their placeholders come before the IN
		// list.
		Collections.addAll(updateList, status, new Date());
		
		StringBuilder idSb = new StringBuilder();
		// For ids [5, 9, 12] the SQL ends "in (?,?,?)" and the parameters are status, now, 5, 9,
		// 12.
		for(int i =0; i < idList.size(); i++){
			idSb.append("?").append(",");
		}
		idSb.deleteCharAt(idSb.length()-1);
		updateSql = updateSql + "(" + idSb + ")";
		updateList.addAll(idList);
		boolean flag = false;
		int updateSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), 
				updateSql, updateList.toArray(new Object[0]));
		
		if(updateSize > 0) {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 更新消息
	 * @param storeDbConfig
	 * @param id
	 * @param status
	 * @return
	 */
	public static boolean update(IStoreDbConfig storeDbConfig, long id, String status) {
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		// The WHERE clause is appended after the SET values so the bound id follows status and
		// time in the parameter list.
		String updateSql = "update " + msgTable + " set fstatus=?,fupdatetime=?";
		List<Object> updateList = new ArrayList<Object>();
		Collections.addAll(updateList, status, new Date());
		updateSql = updateSql + " where fid = ?;";
		Collections.addAll(updateList, id);
		boolean flag = false;
		int updateSize = DB.update(DBRoute.of(storeDbConfig.getRouteKey()), 
				updateSql, updateList.toArray(new Object[0]));
		if(updateSize > 0) {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 根据ID列表删除消息
	 * @param storeDbConfig
	 * @param idList
	 * @return
	 */
	public static int deleteIdList(IStoreDbConfig storeDbConfig, List<Long> idList) {
		if(idList == null || idList.isEmpty()) {
			return 0;
		}
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		
		String deleteSql = "delete from " + msgTable + " where fid in ";
		List<Object> deleteList = new ArrayList<Object>();
		StringBuilder idSb = new StringBuilder();
		// Adds one placeholder per id, so three ids produce "in (?,?,?)". The ids are the only
		// bound parameters.
		for(int i =0; i < idList.size(); i++){
			idSb.append("?").append(",");
		}
		idSb.deleteCharAt(idSb.length()-1);
		deleteSql = deleteSql + "(" + idSb + ")";
		deleteList.addAll(idList);
		
		return DB.update(DBRoute.of(storeDbConfig.getRouteKey()), 
				deleteSql, deleteList.toArray(new Object[0]));
	}
	/**
	 * 查询没有消息消费者的列表
	 * @param vhost
	 * @param storeDbConfig
	 * @return
	 */
	public static Set<PigeonNoRouteQueueNameWrapper> queryDistanctQueueName(String vhost, IStoreDbConfig storeDbConfig) {
		// Returns one wrapper per distinct (fqueuename, fappid) pair in the vhost, each tagged
		// with storeDbConfig.bizType(). The HashSet merges wrappers that the wrapper's equals and
		// hashCode treat as equal.
		Set<PigeonNoRouteQueueNameWrapper> noConsumerList = new HashSet<PigeonNoRouteQueueNameWrapper>();
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		String selectSql = "select distinct fqueuename,fappid from "
						+ msgTable + " where fvhost=?";

		DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, new Object[] { vhost }, new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while (resultSet.next()) {
					PigeonNoRouteQueueNameWrapper noConsumerWrapper = new PigeonNoRouteQueueNameWrapper(storeDbConfig.bizType(),
							resultSet.getString("fappid"), resultSet.getString("fqueuename"));
					noConsumerList.add(noConsumerWrapper);
				}
				return null;
			}
		});
		return noConsumerList;
	}
	
	
	
	/**
	 * 查询各状态的消息数量
	 * @param vhost
	 * @param storeDbConfig
	 * @param queueName 消息队列名
	 * @return
	 */
	public static List<QueueMessageStatistics> countStatus(String vhost, IStoreDbConfig storeDbConfig, final String queueName) {
		// 50 is only an initial capacity; the list grows with the number of (queue, status)
		// groups.
		List<QueueMessageStatistics> resultStatisticsList = new ArrayList<QueueMessageStatistics>(50);
		String msgTable = storeDbConfig.getQueueTodoMessageTable();
		// Groups rows by queue and status, giving one entry per pair. Two queues with two statuses
		// each yield up to four entries, with the largest count first.
		String selectSql = "select count(*) countSize,fqueuename,fstatus from "
				+ msgTable + " where fvhost=?";
		List<Object> selectList = new ArrayList<Object>();
		selectList.add(vhost);
		// When a queue name is supplied, counts cover only that queue; otherwise they cover every
		// queue in the vhost.
		if(StringUtils.isNotEmpty(queueName)){
			selectSql = selectSql + " and fqueuename=?";
			selectList.add(queueName);
		}
		selectSql = selectSql +" group by fqueuename,fstatus order by countSize desc;";
		
		DB.query(DBRoute.of(storeDbConfig.getRouteKey()), selectSql, selectList.toArray(new Object[0]), new ResultSetHandler<Object>() {
			@Override
			public Object handle(ResultSet resultSet) throws Exception {
				while(resultSet.next()) {
					QueueMessageStatistics tempStatistics = new QueueMessageStatistics();
					// Reads the aggregate through its countSize alias defined in selectSql.
					tempStatistics.setCountSize(resultSet.getInt("countSize"));
					tempStatistics.setQueueName(resultSet.getString("fqueuename"));
					tempStatistics.setStatus(resultSet.getString("fstatus"));
					resultStatisticsList.add(tempStatistics);
				}
				return null;
			}
		});
		return resultStatisticsList;
	}
}
