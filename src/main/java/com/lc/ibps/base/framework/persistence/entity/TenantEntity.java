/*
 * Plain tenant record holding id, name and status.
 */
package com.lc.ibps.base.framework.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 租户实体。
 */
@Getter
@Setter
public class TenantEntity {

	private String id;
	private String name;
	private String status;
}
