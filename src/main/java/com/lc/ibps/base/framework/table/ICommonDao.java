package com.lc.ibps.base.framework.table;

/**
 * DB层的公共操作接口
 */
public interface ICommonDao<T> {
}
