/*
 * Tenant schema states; the value is compared with the schemaStatus of each entry in a tenant
 * record.
 */
package com.lc.ibps.base.saas.constants;

/**
 * 租户 schema 状态
 */
public enum TenantSchemaStatus {
	/** 已创建 */
	CREATED("CREATED");

	private final String value;

	TenantSchemaStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
