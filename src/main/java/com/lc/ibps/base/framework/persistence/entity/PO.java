package com.lc.ibps.base.framework.persistence.entity;

/**
 * 持久化对象。
 *
 * @param <PK> 主键类型
 */
public interface PO<PK> {
}
