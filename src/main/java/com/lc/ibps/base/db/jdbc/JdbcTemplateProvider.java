/*
 * Routes JDBC calls to a JdbcTemplate chosen for the current tenant, and rewrites each SQL string
 * through TenantUtil's schema DML helper before it runs. Every data method asks TenantUtil for the
 * real datasource alias of the current tenant and provider. A blank alias keeps the template
 * passed in (or the injected default); otherwise getJdbcTemplate resolves one template per alias
 * and caches it in a per-thread map. Transactional methods run TransactionCallbackForSql or
 * TransactionCallbackForSqls through a new TransactionTemplate, and turn any Throwable the
 * callback returns into a thrown RuntimeException. remove() clears the calling thread's cache.
 */
package com.lc.ibps.base.db.jdbc;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.lang.Nullable;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JdbcTemplate 分发类
 */
public class JdbcTemplateProvider{
	private static final Logger LOGGER = LoggerFactory.getLogger(JdbcTemplateProvider.class);

	/**
	 * 默认使用jdbcTemplate
	 */
	@Resource
	protected JdbcTemplate jdbcTemplate;

	/**
	 * Backs every TransactionTemplate built below; each createTransactionTemplate call wraps it in
	 * a new template instance.
	 */
	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * 非默认的dataSource集合
	 */
	private ThreadLocal<Map<String, JdbcTemplate>>  jdbcTemplate4otherDsMap = new InheritableThreadLocal<>();

	public JdbcTemplateProvider() {
	}

	public JdbcTemplateProvider(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Drops the calling thread's alias-to-template cache, so the next getJdbcTemplate4otherDsMap
	 * call starts a new empty map and templates are looked up from TableMetaUtil again.
	 */
	public void remove() {
		jdbcTemplate4otherDsMap.remove();
	}

	/**
	 * PROPAGATION_REQUIRED joins a transaction already open on the thread or starts one; every
	 * transactional method except the propagationBehavior overloads uses this.
	 */
	public TransactionTemplate createTransactionTemplate() {
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		return template;
	}
	
	/**
	 * Takes a TransactionDefinition constant such as PROPAGATION_REQUIRES_NEW; only the
	 * propagationBehavior overloads reach this, and they all end in the four-argument
	 * executeSqlsInTranscation4Tenant.
	 */
	public TransactionTemplate createTransactionTemplate(int propagationBehavior) {
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setPropagationBehavior(propagationBehavior);
		return template;
	}

	/**
	 * 获取非默认的JdbcTemplate，用于自定义数据源时获取
	 * @return
	 */
	public Map<String, JdbcTemplate> getJdbcTemplate4otherDsMap() {
		// Lazily creates the map. Because the holder is an InheritableThreadLocal, threads started
		// from this thread afterwards receive the same map object, so they share one map and it
		// must accept concurrent puts.
		if(jdbcTemplate4otherDsMap.get() == null){
			Map<String, JdbcTemplate> map = new ConcurrentHashMap<String, JdbcTemplate>();
			jdbcTemplate4otherDsMap.set(map);
		}
		return jdbcTemplate4otherDsMap.get();
	}

	/**
	 * 获取JdbcTemplate，当使用多数据源时，指定数据源别名
	 * @param dsAlias
	 * @return
	 */
	public JdbcTemplate getJdbcTemplate(String dsAlias) {
		// A blank alias is replaced by the default alias. That entry is fetched from TableMetaUtil
		// and overwritten in the cache on every such call, instead of being read from the cache.
		if (StringUtil.isBlank(dsAlias)) {
			//默认情况下，加入集合
			dsAlias =DataSourceUtil.getDefaultDsAlias();
			JdbcTemplate jdbcTemplateDefault = TableMetaUtil.getJdbcTemplateByDsAlias(dsAlias);
			Map<String, JdbcTemplate> map = getJdbcTemplate4otherDsMap();
			map.put(dsAlias, jdbcTemplateDefault);//手动加入默认情况下
			return jdbcTemplateDefault;
		}

		Map<String, JdbcTemplate> map = getJdbcTemplate4otherDsMap();
		// A named alias is served from the cache after its first lookup; a miss fetches it once
		// and stores it. ConcurrentHashMap rejects null values, so a null result from
		// TableMetaUtil makes put throw NullPointerException.
		if(map.containsKey(dsAlias)){
			return map.get(dsAlias);
		}
		else{
			//非默认情况下，加入集合
			JdbcTemplate jdbcTemplateOther = TableMetaUtil.getJdbcTemplateByDsAlias(dsAlias);
			map.put(dsAlias, jdbcTemplateOther);
			return jdbcTemplateOther;
		}
	}

	/**
	 * 新增并自动生成ID
	 * @param jdbcTemplate
	 * @param insertSql
	 * @param values
	 * @return
	 */
	public int insertAndGetAutoIncrementId(JdbcTemplate jdbcTemplate, final String insertSql, final Object[] values){

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("before insert sql={}", insertSql);
		}
		// Rewrites the statement for the current tenant and provider before anything runs; the
		// before and after debug lines show both forms.
		final String insertSqlAfter = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), insertSql);
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("after insert sql={}", insertSqlAfter);
		}

		// Receives the generated key the driver reports, because the statement is prepared with
		// RETURN_GENERATED_KEYS.
		KeyHolder keyHolder = new GeneratedKeyHolder();

		// A blank alias means the caller's template is used as given; otherwise the argument is
		// replaced by the cached template for that alias.
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		if(StringUtil.isBlank(dsAlias)){
			jdbcTemplate.update(new PreparedStatementCreator() {
				@Override
			    public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
			        PreparedStatement ps = con.prepareStatement(insertSqlAfter, Statement.RETURN_GENERATED_KEYS);

			        // Binds values[i] to 1-based placeholder i+1. For example, values {"a", 5}
			        // sets the first ? to "a" and the second to 5; an empty array binds nothing.
			        for(int i=0;i<=values.length-1;i++){
			        	ps.setObject(i+1, values[i]);
			        }

			        return ps;
			    }
			}, keyHolder);
		}
		else{
			// Reassigns the parameter, so the template the caller passed is ignored on this
			// branch.
			jdbcTemplate = getJdbcTemplate(dsAlias);
			jdbcTemplate.update(new PreparedStatementCreator() {
				@Override
			    public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
			        PreparedStatement ps = con.prepareStatement(insertSqlAfter, Statement.RETURN_GENERATED_KEYS);

			        for(int i=0;i<=values.length-1;i++){
			        	ps.setObject(i+1, values[i]);
			        }

			        return ps;
			    }
			}, keyHolder);
		}

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("ID={}",keyHolder.getKey().intValue());
		}

		// getKey() expects a single generated key. intValue() narrows it, so a long key above
		// 2147483647 wraps around.
		return keyHolder.getKey().intValue();
	}


	public  void executeSqlInTranscation(String sql, List<Object[]> args) {
		// Uses the injected default template unless the tenant resolves to its own datasource
		// alias.
		executeSqlInTranscation(jdbcTemplate, sql,args);
	}

	public  void executeSqlInTranscation(JdbcTemplate jdbcTemplateIn, String sql, List<Object[]> args) {
		JdbcTemplate jdbcTemplate=jdbcTemplateIn;
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		//不存在外部指定数据源的情况，则走默认数据源的逻辑。
		if(StringUtil.isNotBlank(dsAlias)){
			jdbcTemplate = getJdbcTemplate(dsAlias);
		}
		// Only the SQL is rewritten; the argument arrays in args pass through unchanged to the
		// callback.
		sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		// A non-null Throwable returned by TransactionCallbackForSql is wrapped in a
		// RuntimeException and thrown after the transaction template's execute has returned.
		Throwable result =(Throwable) createTransactionTemplate().execute(new TransactionCallbackForSql(jdbcTemplate,sql, args));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	public  void executeSqlInTranscation(String sql, List<Object[]> args, Function<Void,Void> execution) {
		executeSqlInTranscation(jdbcTemplate, sql, args, execution);
	}

	public  void executeSqlInTranscation(JdbcTemplate jdbcTemplateIn, String sql, List<Object[]> args, Function<Void,Void> execution) {
		JdbcTemplate jdbcTemplate=jdbcTemplateIn;
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		//不存在外部指定数据源的情况，则走默认数据源的逻辑。
		if(StringUtil.isNotBlank(dsAlias)){
			jdbcTemplate = getJdbcTemplate(dsAlias);
		}
		sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		// Same flow as the overload without execution, except that the Function is handed to
		// TransactionCallbackForSql together with the statement and arguments.
		Throwable result =(Throwable) createTransactionTemplate().execute(new TransactionCallbackForSql(jdbcTemplate,sql, args, execution));
		if (null != result) {
			throw new RuntimeException(result);
		}
	}

	public  void executeSqlsInTranscation(Map<String, List<Object[]>> sqls) {
		executeSqlsInTranscation(jdbcTemplate, sqls);
	}

	public  void executeSqlsInTranscation(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls) {
		// The null literal cannot bind to int, so this resolves to the Function overload. It ends
		// in the REQUIRED-propagation executeSqlsInTranscation4Tenant with no execution.
		executeSqlsInTranscation(jdbcTemplate, sqls, null);// 默认传播行为
	}
	/**
	 * 根据存储过程和参数为 Map的值和 键值对批量执行
	 */
	public  void executeSqlsInTranscation(Map<String, List<Object[]>> sqls, int propagationBehavior) {
		executeSqlsInTranscation(jdbcTemplate, sqls, propagationBehavior);
	}

	public  void executeSqlsInTranscation(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls, int propagationBehavior) {
		// Passing null for execution reaches the four-argument overload, which is the chain that
		// applies the given propagationBehavior.
		executeSqlsInTranscation(jdbcTemplate, sqls, propagationBehavior, null);
	}
	public  void executeSqlsInTranscation(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls, int propagationBehavior, Function<Void,Void> execution){
		executeSqlsInTranscation4Tenant(jdbcTemplateIn, sqls, propagationBehavior, execution);
	}
	/**
	 * Unlike executeSqlsInTranscation(Map), which routes through the Function overloads with null,
	 * this goes to the two-argument callback constructor.
	 */
	public  void executeSqlsInTranscation4Tenant(Map<String, List<Object[]>> sqls) {
		executeSqlsInTranscation4Tenant(jdbcTemplate, sqls);
	}
	/**
	 * 根据JdbcTemplate和存储过程和参数为 Map的值和 键值对批量执行
	 */
	public  void executeSqlsInTranscation4Tenant(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls) {
		JdbcTemplate jdbcTemplate=jdbcTemplateIn;
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		//不存在外部指定数据源的情况，则走默认数据源的逻辑。
		if(StringUtil.isNotBlank(dsAlias)){
			jdbcTemplate = getJdbcTemplate(dsAlias);
		}
		// transSqls rewrites every statement key before the transaction starts; this overload
		// builds TransactionCallbackForSqls without an execution Function.
		Throwable result =(Throwable) createTransactionTemplate().execute(new TransactionCallbackForSqls(jdbcTemplate,transSqls(sqls)));
		if(null != result){
			throw new RuntimeException(result);
		}
	}
	public  void executeSqlsInTranscation(Map<String, List<Object[]>> sqls, Function<Void,Void> execution) {
		executeSqlsInTranscation(jdbcTemplate, sqls,execution);
	}
	public  void executeSqlsInTranscation(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls, Function<Void,Void> execution){
		executeSqlsInTranscation4Tenant(jdbcTemplateIn, sqls, execution);
	}
	public  void executeSqlsInTranscation4Tenant(Map<String, List<Object[]>> sqls, Function<Void,Void> execution) {
		executeSqlsInTranscation4Tenant(jdbcTemplate, sqls,execution);
	}

	/**
	 * 根据存储过程和参数为 Map的值和 键值对批量执行
	 */
	public  void executeSqlsInTranscation4Tenant(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls, Function<Void,Void> execution) {
		JdbcTemplate jdbcTemplate=jdbcTemplateIn;
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		//不存在外部指定数据源的情况，则走默认数据源的逻辑。
		if(StringUtil.isNotBlank(dsAlias)){
			jdbcTemplate = getJdbcTemplate(dsAlias);
		}
		// Runs under REQUIRED propagation. The rewritten sqls and the execution Function are
		// handed together to TransactionCallbackForSqls, and a returned Throwable is rethrown as a
		// RuntimeException.
		Throwable result =(Throwable) createTransactionTemplate().execute(new TransactionCallbackForSqls(jdbcTemplate,transSqls(sqls), execution));
		if(null != result){
			throw new RuntimeException(result);
		}
	}
	/**
	 * 根据JdbcTemplate和存储过程和参数为 Map的值和 键值对批量执行
	 */
	public  void executeSqlsInTranscation4Tenant(JdbcTemplate jdbcTemplateIn, Map<String, List<Object[]>> sqls, int propagationBehavior, Function<Void,Void> execution) {
		JdbcTemplate jdbcTemplate=jdbcTemplateIn;
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		//不存在外部指定数据源的情况，则走默认数据源的逻辑。
		if(StringUtil.isNotBlank(dsAlias)){
			jdbcTemplate = getJdbcTemplate(dsAlias);
		}
		// This is the only transactional path that honours a caller-supplied propagation, through
		// createTransactionTemplate(int).
		Throwable result =(Throwable) createTransactionTemplate(propagationBehavior).execute(new TransactionCallbackForSqls(jdbcTemplate,transSqls(sqls), execution));
		if(null != result){
			throw new RuntimeException(result);
		}
	}

	/**
	 * 批量更新
	 * @param sql
	 * @param args
	 */
	public void batchUpdate(String sql, final List<Object[]> args){
		batchUpdate(jdbcTemplate,sql, args);
	}

/**
 * 批量更新
 * @param jdbcTemplateIn
 * @param sql
 * @param args
 */
public void batchUpdate(JdbcTemplate jdbcTemplateIn,String sql, final List<Object[]> args){
	// Rewrites the SQL first, then picks the template. Per JdbcTemplate.batchUpdate, every
	// Object[] in args is one row of parameters for the same statement.
	sql =TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
	String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
	if(StringUtil.isBlank(dsAlias)){
		jdbcTemplateIn.batchUpdate(sql, args);
	}else{
		JdbcTemplate jdbcTemplate = getJdbcTemplate(dsAlias);
		jdbcTemplate.batchUpdate(sql, args);
	}
}

	/**
	 * 查询并根据结果集获取<br/>
	 * queryForRowSet(sql, args)
	 *
	 * <pre>
	 *		SqlRowSet rs = template.queryForRowSet(sql, new Object[] {changedVar, entity.getKey()});
	 *		while (rs.next()) {
	 *		   count=rs.getInt(1);
	 *		}
	 * </pre>
	 * @param sql
	 * @param args
	 * @return
	 * @throws DataAccessException
	 */
	public SqlRowSet queryForRowSet(String sql, @Nullable Object... args){
		return queryForRowSet(jdbcTemplate, sql, args);
	}

	/**
	 * Uses jdbcTemplateIn only when the tenant has no alias of its own. The returned SqlRowSet is
	 * disconnected, so it can be read after the connection is released.
	 */
	public SqlRowSet queryForRowSet(JdbcTemplate jdbcTemplateIn,String sql, @Nullable Object... args){
		sql =TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		if(StringUtil.isBlank(dsAlias)){
			return jdbcTemplateIn.queryForRowSet(sql, args);
		}
		JdbcTemplate jdbcTemplate = getJdbcTemplate(dsAlias);
		return jdbcTemplate.queryForRowSet(sql, args);
	}

	/**
	 * 找不到记录会抛异常
	 * @param sql
	 * @param args
	 * @return
	 * @throws DataAccessException
	 */
	public Map<String, Object> queryForMap(String sql, @Nullable Object... args){
		return queryForMap(jdbcTemplate, sql, args);
	}

	/**
	 * Spring's queryForMap requires exactly one row; zero rows and more than one row both throw
	 * IncorrectResultSizeDataAccessException.
	 */
	public Map<String, Object> queryForMap(JdbcTemplate jdbcTemplateIn, String sql, @Nullable Object... args){
		sql =TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		if(StringUtil.isBlank(dsAlias)){
			return jdbcTemplateIn.queryForMap(sql, args);
		}
		JdbcTemplate jdbcTemplate = getJdbcTemplate(dsAlias);
		return jdbcTemplate.queryForMap(sql, args);
	}

	/**
	 * 查询并返回某个类型对象的List<br/>
	 *
	 * <pre>
	 * List<String> names = jdbcTemplate.query(sql, new RowMapper<String>() {
	 * 	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
	 * 		return rs.getString(1);
	 * 	}
	 * });
	 * </pre>
	 *
	 * @param r
	 * @param sql
	 * @param args
	 * @return
	 * @throws DataAccessException
	 */
	public <R> List<R> query(RowMapper<R> r, String sql, @Nullable Object... args){
		return query(jdbcTemplate, r, sql, args);
	}

	public <R> List<R> query(JdbcTemplate jdbcTemplateIn, RowMapper<R> r, String sql, @Nullable Object... args){
		sql =TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
		String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
		if(StringUtil.isBlank(dsAlias)){
			// JdbcTemplate.query takes (sql, args, rowMapper), the reverse of this method's
			// RowMapper-first parameter order.
			return jdbcTemplateIn.query(sql, args, r);
		}
		JdbcTemplate jdbcTemplate = getJdbcTemplate(dsAlias);
		return jdbcTemplate.query(sql, args, r);
	}

	private Map<String, List<Object[]>> transSqls(Map<String, List<Object[]>> sqls){
		// LinkedHashMap keeps the caller's iteration order, so statements run in the order the
		// input map yields them.
		Map<String, List<Object[]>> map = new LinkedHashMap<>(16);
		Set<Entry<String, List<Object[]>>> sets = sqls.entrySet();
		for (Entry<String, List<Object[]>> sqlMap : sets) {
			String sql = sqlMap.getKey();
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("before execute sql={}", sql);
			}
			sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("after execute sql={}", sql);
			}
			// Keys are the rewritten SQL. If two input statements rewrite to the same text, the
			// later entry's argument list replaces the earlier one and only one statement remains.
			map.put(sql, sqlMap.getValue());
		}
		return map;
	}
}
