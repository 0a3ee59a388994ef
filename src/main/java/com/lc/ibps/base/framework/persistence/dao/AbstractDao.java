/*
 * Base DAO contract: subclasses implement CRUD and unique-property validation, while idGenerator
 * supplies primary keys taken from UniqueIdUtil.
 */
package com.lc.ibps.base.framework.persistence.dao;

import com.lc.ibps.base.framework.id.IdGenerator;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;

import java.io.Serializable;

/**
 * 数据访问基类。
 *
 * @param <PK> 主键类型
 * @param <T> 持久化对象类型
 */
public abstract class AbstractDao<PK extends Serializable, T extends PO<PK>> {

	public abstract UniquePropertyValidator uniquePropertyValidator();

	public abstract UniquePropertyValidator getUniquePropertyValidator();

	public abstract void create(T entity);

	public abstract void update(T entity);

	public abstract void delete(PK id);

	public abstract void deleteByIds(PK... ids);

	/**
	 * 主键生成器，主键取自 {@link UniqueIdUtil#getId()}。
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected IdGenerator<PK> idGenerator() {
		// The string ID is cast to PK without a check, so the generated key matches its declared
		// type only when PK is String.
		return () -> (PK) UniqueIdUtil.getId();
	}
}
