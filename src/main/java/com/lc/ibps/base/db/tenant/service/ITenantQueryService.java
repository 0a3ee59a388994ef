package com.lc.ibps.base.db.tenant.service;

import com.lc.ibps.base.framework.persistence.entity.TenantEntity;

import java.util.List;
import java.util.Map;

/**
 * TenantQueryUtil.getQuery looks up implementations by bean name, "localTenantQueryService" or
 * "remoteTenantQueryService", so both beans must implement this interface.
 */
public interface ITenantQueryService {

	/**
	 * 获取租户基本信息
	 * @param id
	 * @return
	 */
	Map<String, Object> get(String id);

	/**
	 * 获取租户实体
	 * @param id
	 * @return
	 */
	TenantEntity getEntity(String id);

	/**
	 * 查询所有审核通过的租户
	 * @return
	 */
	List<Map> findAllPassed();

	/**
	 * 查询所有审核通过的租户
	 * @return
	 */
	List<TenantEntity> findAllPassedEntities();

	/**
	 * 查询所有审核通过而且已创建的租户
	 * @return
	 */
	List<Map> findAllCreated(List<String> providerIds);

	/**
	 * 查询所有审核通过而且已创建的租户
	 * @return
	 */
	List<TenantEntity> findAllCreatedEntities(List<String> providerIds);

	/**
	 * 查询供应商和数据源可用的历史租户
	 * @return
	 */
	int countByProvidrAndDsAlias(String providerId, String dsAlias);

	/**
	 * 判断租户是否可用
	 * @param id
	 * @return
	 */
	boolean isEnabled(String id);

	/**
	 * 判断租户是否创建
	 * @param providerId
	 * @param dsAlias
	 * @return
	 */
	boolean isCreated(String providerId, String dsAlias);
}
