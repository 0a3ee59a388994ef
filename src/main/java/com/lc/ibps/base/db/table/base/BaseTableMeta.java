package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.table.ITableMeta;

public abstract class BaseTableMeta extends BaseDbType implements ITableMeta {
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
}
