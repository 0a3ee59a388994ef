package com.lc.ibps.base.db.mybatis;

import com.lc.ibps.base.framework.table.ICommonDao;

/**
 * DB层的公共操作类
 */
public class CommonDao<T> implements ICommonDao<T> {
}
