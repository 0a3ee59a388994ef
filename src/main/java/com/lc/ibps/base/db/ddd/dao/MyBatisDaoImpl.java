/*
 * Abstract base DAO that runs insert, update and delete statements through MyBatis, addressing
 * each one as the subclass namespace plus "." plus a statement key. Single-row writes go through
 * the shared SqlSessionTemplate. Batch writes open a BATCH-executor SqlSession from the
 * SqlSessionFactory, commit once after the loop and roll back on any exception. Before an insert
 * or update, entities that extend AbstractPo get their audit fields filled: id, timestamps, user,
 * ip, tenant and, for postgres, the db type. Inserts and updates are checked by the
 * unique-property validator, whose processAfterInvoke runs in a finally block. Collaborators are
 * fetched from AppUtil on first use and cached in fields, and every write first puts an
 * "operation" value into the logging MDC.
 */
package com.lc.ibps.base.db.ddd.dao;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.persistence.dao.AbstractDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.saas.context.TenantContext;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mybatis Dao基类
 */
public abstract class MyBatisDaoImpl<PK extends Serializable, T extends PO<PK>> extends AbstractDao<PK, T> implements Serializable {

	protected static final Logger logger = LoggerFactory.getLogger(MyBatisDaoImpl.class);
	@Resource
	protected SqlSessionTemplate sqlSessionTemplate;
	/**
	 * Resolved lazily and used only to open the separate batch sessions.
	 */
	private SqlSessionFactory sqlSessionFactory;
	private CurrentContext currentContext;
	private UniquePropertyValidator uniquePropertyValidator;
	/**
	 * OP_DATA is prefixed to an operation name for the MDC value, e.g. "data.create"; the
	 * operation names double as default statement keys.
	 */
	protected static final String OP_DATA = "data.";
	protected static final String OP_DELETE = "remove";
	protected static final String OP_UPDTE = "update";
	protected static final String OP_CREATE = "create";

	/**
	 * 命名空间
	 */
	public abstract String getNamespace();

	/**
	 * The lookup repeats on every call while the field stays null; once found, the factory is
	 * cached for the life of this DAO.
	 */
	private SqlSessionFactory sqlSessionFactory() {
		if (sqlSessionFactory == null) {
			sqlSessionFactory = AppUtil.getBean(SqlSessionFactory.class);
		}
		return sqlSessionFactory;
	}

	protected SqlSessionTemplate sqlSessionTemplate() {
		if (sqlSessionTemplate == null) {
			sqlSessionTemplate = AppUtil.getBean(SqlSessionTemplate.class);
		}
		return sqlSessionTemplate;
	}

	private CurrentContext currentContext() {
		if (currentContext == null) {
			currentContext = AppUtil.getBean(CurrentContext.class);
		}
		return currentContext;
	}

	@Override
	public UniquePropertyValidator uniquePropertyValidator() {
		// The validator obtained on the first call is cached and reused for every later operation
		// of this DAO instance.
		if (uniquePropertyValidator == null) {
			uniquePropertyValidator = AppUtil.getBean(UniquePropertyValidator.class);
		}
		return uniquePropertyValidator;
	}
	
	@Override
    public UniquePropertyValidator getUniquePropertyValidator() {
        return uniquePropertyValidator();
    }

	@Override
	public void create(T entity) {
		// Audit fields, including a generated id, are filled before validation, so the validator
		// sees the final values.
		setCreateFix(entity);
		createByKey(OP_CREATE, entity);
	}

	/**
	 * <pre>
	 * 通过mybatis执行插入。
	 * </pre>
	 */
	public void createByKey(String sqlKey, Object params) {
		// Held in a local variable so the finally block calls processAfterInvoke on the same
		// instance that validated.
		UniquePropertyValidator uniquePropertyValidator = uniquePropertyValidator();
		try {
			ValidationErrors errors = uniquePropertyValidator.validate(params);
			// A validation failure is thrown here, then wrapped into BaseException by the catch
			// below along with any SQL error.
			if (null != errors && errors.hasError()) throw new NotRequiredI18nException(errors.getState(), errors.toString());
			Map<String, String> outContextMap = new HashMap<String, String>();
			outContextMap.put("operation", OP_DATA + OP_CREATE);
			LogUtil.setMDC(outContextMap);
			if (logger.isDebugEnabled())
				logger.debug("{}", JacksonUtil.toJsonString(params));
			// The statement id is built as namespace + "." + key, e.g. namespace "a.FooDao" with
			// key "create" gives "a.FooDao.create".
			sqlSessionTemplate().insert(getNamespace() + "." + sqlKey, params);
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			// Runs whether validation, logging or the insert failed, so the validator's post-call
			// step is never skipped.
			uniquePropertyValidator.processAfterInvoke();
		}
	}

	public void createJdbcBatch(List<T> entitys) {
		// Despite the name, this uses the same MyBatis batch path as createMybatisBatch.
		createMybatisBatch(entitys);
	}

	/**
	 * 通过Mybatis批量插入。
	 */
	public void createMybatisBatch(List<T> entitys) {
		UniquePropertyValidator uniquePropertyValidator = uniquePropertyValidator();
		// A dedicated BATCH-executor session queues the inserts, which the executor flushes when
		// commit is called.
		SqlSession sqlSession = sqlSessionFactory().openSession(ExecutorType.BATCH);
		try {
			// The whole list is validated once, before any insert. An empty list passes through,
			// queues nothing and still commits.
			ValidationErrors errors = uniquePropertyValidator.validate(entitys);
			if (null != errors && errors.hasError())
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			int sz = entitys.size();
			for (int i = 0; i < sz; i++) {
				T entity = entitys.get(i);
				// Audit fields are filled after the list was validated, so the validator saw the
				// entities as they were passed in.
				setCreateFix(entity);
				// The private overload inserts through the batch session and does no per-entity
				// validation.
				createByKey(sqlSession, OP_CREATE, entity);
			}
			sqlSession.commit();
		} catch (Exception e) {
			// Any failure rolls back every queued insert, so the batch is written all or nothing;
			// the cause is wrapped in BaseException.
			sqlSession.rollback();
			throw new BaseException(e);
		} finally {
			// The session is closed before the validator's post-call step, on both success and
			// failure.
			sqlSession.close();
			uniquePropertyValidator.processAfterInvoke();
		}
	}

	private void createByKey(SqlSession sqlSession, String sqlKey, Object params) {
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", OP_DATA + OP_CREATE);
		LogUtil.setMDC(outContextMap);

		if (logger.isDebugEnabled())
			logger.debug("{}", JacksonUtil.toJsonString(params));
		sqlSession.insert(getNamespace() + "." + sqlKey, params);
	}

	private void setCreateFix(T entity) {
		if (entity instanceof AbstractPo) {
			AbstractPo<PK> po = (AbstractPo<PK>) entity;
			// The id is replaced when it is null, or when it is a String that is blank (e.g. "
			// "). A non-String id is replaced only when null.
			if (po.getId() == null || (po.getId() instanceof String && StringUtil.isBlank(String.valueOf(po.getId())))) {
				po.setId(idGenerator().getId());
			}
			// Only missing values are filled; timestamps and users already set by the caller are
			// kept.
			if (po.getCreateTime() == null) {
				po.setCreateTime(new Date());
			}
			if (po.getUpdateTime() == null) {
				po.setUpdateTime(new Date());
			}
			// User, ip and tenant are set only when a CurrentContext was resolved. The tenant
			// value comes from TenantContext, not from currentContext.
			if (StringUtil.isEmpty(po.getCreateBy()) && currentContext() != null) {
				po.setCreateBy(currentContext().getCurrentUserId());
			}
			if (StringUtil.isEmpty(po.getUpdateBy()) && currentContext() != null) {
				po.setUpdateBy(currentContext().getCurrentUserId());
			}
			if (StringUtil.isEmpty(po.getIp()) && currentContext() != null) {
				po.setIp(currentContext().getCurrentUserIp());
			}
			if (StringUtil.isEmpty(po.getTenantId()) && currentContext() != null) {
				po.setTenantId(TenantContext.getCurrentTenantId());	
			}
			// Only the value "postgres" is copied onto the entity; for other types the field is
			// left as is. The holder must return a non-null type or equals throws.
			String dbtype = DbContextHolder.getDbType();
			if (dbtype.equals("postgres")){
				po.setDbType(dbtype);
			}
		}
	}

	@Override
	public void update(T entity) {
		// Unlike create, update always overwrites updateTime, and updateBy and ip whenever a
		// context is present.
		setUpdateFix(entity);
		updateByKey(OP_UPDTE, entity);
	}

	/**
	 * mybatis直接更新
	 */
	public void updateByKey(String sqlKey, Object params) {
		UniquePropertyValidator uniquePropertyValidator = uniquePropertyValidator();
		try {
			// Switches the validator into update mode before validating; the flag is set on the
			// cached instance shared by later calls.
			uniquePropertyValidator.setUpdate(true);
			ValidationErrors errors = uniquePropertyValidator.validate(params);
			if (null != errors && errors.hasError()) throw new NotRequiredI18nException(errors.getState(), errors.toString());
			Map<String, String> outContextMap = new HashMap<String, String>();
			outContextMap.put("operation", OP_DATA + OP_UPDTE);
			LogUtil.setMDC(outContextMap);

			if (logger.isDebugEnabled())
				logger.debug("after:{}", JacksonUtil.toJsonString(params));
			sqlSessionTemplate().update(getNamespace() + "." + sqlKey, params);
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			uniquePropertyValidator.processAfterInvoke();
		}
	}

	public void updateJdbcBatch(List<T> entitys) {
		updateMybatisBatch(entitys);
	}

	/**
	 * mybatis批量更新
	 */
	public void updateMybatisBatch(List<T> entitys) {
		UniquePropertyValidator uniquePropertyValidator = uniquePropertyValidator();
		SqlSession sqlSession = sqlSessionFactory().openSession(ExecutorType.BATCH);
		try {
			// The batch is validated in update mode as one list before any row is changed.
			uniquePropertyValidator.setUpdate(true);
			ValidationErrors errors = uniquePropertyValidator.validate(entitys);
			if (null != errors && errors.hasError())
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			// Rows are updated in list order through the batch session and sent together on
			// commit.
			for (T entity : entitys) {
				setUpdateFix(entity);
				updateByKey(sqlSession, OP_UPDTE, entity);
			}

			sqlSession.commit();
		} catch (Exception e) {
			sqlSession.rollback();
			throw new BaseException(e);
		} finally {
			sqlSession.close();
			uniquePropertyValidator.processAfterInvoke();
		}
	}

	private void updateByKey(SqlSession sqlSession, String sqlKey, Object params) {
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", OP_DATA + OP_UPDTE);
		LogUtil.setMDC(outContextMap);
		if (logger.isDebugEnabled())
			logger.debug("after:{}", JacksonUtil.toJsonString(params));

		sqlSession.update(getNamespace() + "." + sqlKey, params);
	}


	private void setUpdateFix(T entity) {
		if (entity instanceof AbstractPo) {
			AbstractPo<PK> po = (AbstractPo<PK>) entity;
			// Overwritten unconditionally, with no null check, unlike setCreateFix.
			po.setUpdateTime(new Date());
			if (currentContext() != null) {
				po.setUpdateBy(currentContext().getCurrentUserId());
				po.setIp(currentContext().getCurrentUserIp());
			}
			String dbtype = DbContextHolder.getDbType();
			if (dbtype.equals("postgres")){
				po.setDbType(dbtype);
			}
		}
	}

	@Override
	public void delete(PK id) {
		// The MDC is set here and set again in deleteByKey; deletes bypass the unique-property
		// validator.
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", OP_DATA + OP_DELETE);
		LogUtil.setMDC(outContextMap);

		if (logger.isDebugEnabled())
			logger.debug("{}", JacksonUtil.toJsonString(id));
		deleteByKey(OP_DELETE, id);
	}

	public void deleteByKey(String sqlKey, Object params) {
		Map<String, String> outContextMap = new HashMap<String, String>();
		outContextMap.put("operation", OP_DATA + OP_DELETE);
		LogUtil.setMDC(outContextMap);

		if (logger.isDebugEnabled())
			logger.debug("{}", JacksonUtil.toJsonString(params));
		// Exceptions from the template propagate as thrown; deletes are not wrapped in
		// BaseException.
		sqlSessionTemplate().delete(getNamespace() + "." + sqlKey, params);
	}

	@Override
	public void deleteByIds(PK... ids) {
		// A null array is ignored. Otherwise each id is deleted by its own statement through
		// delete(), not as a batch.
		if (ids == null) return;
		for (PK id : ids) {
			this.delete(id);
		}
	}


}
