package com.lc.ibps.base.framework.repository;

import com.lc.ibps.api.base.query.QueryFilter;

import java.util.List;

/**
 * 仓库接口（唯一性验证时读取数据）。
 */
public interface IRepository {

	/**
	 * 下次读取跳过缓存。
	 */
	void setSkipCache();

	/**
	 * 移除跳过缓存的标记。
	 */
	void removeSkipCache();

	/**
	 * 根据ID获取对象。
	 * @param id
	 * @return
	 */
	Object get(String id);

	/**
	 * 按条件查询。
	 * @param queryFilter
	 * @return
	 */
	List<?> query(QueryFilter queryFilter);
}
