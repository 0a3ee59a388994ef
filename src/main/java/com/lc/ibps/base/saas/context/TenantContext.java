/*
 * Static entry point to the tenant context. It fetches the ITenantContext bean on every call and
 * resolves the current tenant's record or data-source alias.
 */
package com.lc.ibps.base.saas.context;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.ITenantContext;

/**
 * 租户上下文的静态入口，委托给 {@link ITenantContext} bean。
 */
public class TenantContext {

	private static ITenantContext context() {
		return AppUtil.getBean(ITenantContext.class);
	}

	/**
	 * 当前租户信息，没有当前租户时为 null。
	 */
	public static Object getTenant() {
		String tenantId = getCurrentTenantId();
		// A blank id, which the default context also reports while ignore is set, returns null
		// without a lookup.
		return StringUtil.isBlank(tenantId) ? null : TenantQueryUtil.getReal(tenantId);
	}

	public static String getCurrentTenantId() {
		return context().getCurrentTenantId();
	}

	/**
	 * 当前租户的数据源别名。
	 */
	public static String getTenantDsAlias() {
		// Uses the current application's provider, as given by TenantUtil.
		return TenantUtil.TenantSchemaUtil.getRealDsAlias(getCurrentTenantId(), TenantUtil.getProviderId());
	}

	public static void ignore() {
		context().ignore();
	}

	public static void clearIgnore() {
		context().clearIgnore();
	}
}
