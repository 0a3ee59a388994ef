package com.lc.ibps.base.framework;

/**
 * 租户上下文：当前线程的租户ID及忽略租户标记。
 */
public interface ITenantContext {

	/**
	 * 当前租户ID，忽略租户时为 null。
	 */
	String getCurrentTenantId();

	/**
	 * 设置当前租户ID（由请求层传入）。
	 */
	void setCurrentTenantId(String tenantId);

	/**
	 * 忽略租户
	 */
	void ignore();

	/**
	 * 取消忽略租户
	 */
	void clearIgnore();
}
