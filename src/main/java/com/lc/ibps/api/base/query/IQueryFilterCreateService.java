/*
 * Produces a default QueryFilter through its single method, createDefaultFilter.
 */
package com.lc.ibps.api.base.query;

/**
 * 查询过滤器创建服务。
 */
public interface IQueryFilterCreateService {

	QueryFilter createDefaultFilter();
}
