/*
 * Base for table metadata that keeps a per-thread flag choosing between the current tenant's
 * schema and the local database; callers set the flag and later remove it, since it lives on the
 * thread.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.saas.context.TenantContext;

public abstract class BaseTableMeta extends BaseDbType implements ITableMeta {
    /**
     * Inheritable, so threads started while the flag is set copy its value; any non-blank string
     * turns it on.
     */
    private final static ThreadLocal<String> needLocal = new InheritableThreadLocal<String>();

    public static void setNeedLocal(String needLocalVal){
    	needLocal.set(needLocalVal);
    }

    public static void removeNeedLocal(){
    	needLocal.remove();
    }
    public static boolean isNeedLocal(){
    	return StringUtil.isNotBlank(needLocal.get());
    }

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * 表操作所在的 schema：当前租户的 schema，无当前租户或需要本地时为空（当前库）
	 */
	protected String getTenantSchema() {
		return isNeedLocal() ? "" : TenantUtil.TenantSchemaUtil.getRealSchemaName(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
	}
}
