/*
 * Keeps a tenant id and an ignore flag for each thread. While ignore is set, getCurrentTenantId
 * returns null but the stored id is kept, so clearIgnore brings it back.
 */
package com.lc.ibps.base.framework.impl;

import com.lc.ibps.base.framework.ITenantContext;

/**
 * 默认租户上下文，数据保存在线程变量中。
 */
public class DefaultTenantContext implements ITenantContext {

	private final ThreadLocal<String> currentTenantId = new ThreadLocal<>();

	private final ThreadLocal<Boolean> ignored = new ThreadLocal<>();

	@Override
	public String getCurrentTenantId() {
		return Boolean.TRUE.equals(ignored.get()) ? null : currentTenantId.get();
	}

	@Override
	public void setCurrentTenantId(String tenantId) {
		currentTenantId.set(tenantId);
	}

	@Override
	public void ignore() {
		ignored.set(true);
	}

	@Override
	public void clearIgnore() {
		ignored.remove();
	}
}
