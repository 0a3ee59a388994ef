/*
 * Base persistent object that holds audit, tenant and database-type fields and leaves id storage
 * to subclasses through abstract accessors.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 持久化对象基类，带审计字段。
 *
 * @param <PK> 主键类型
 */
@Getter
@Setter
public abstract class AbstractPo<PK> implements PO<PK> {

	private Date createTime;
	private Date updateTime;
	private String createBy;
	private String updateBy;
	private String ip;
	private String tenantId;
	private String dbType;

	public abstract PK getId();

	public abstract void setId(PK id);
}
