package com.lc.ibps.base.db.tenant.spi;

import com.lc.ibps.base.framework.model.OperatorParamter;

/**
 * 租户 spi 服务接口：获取租户的 schema、数据源别名，处理租户的 DDL/DML SQL。
 */
public interface SpiTenantService {

	/**
	 * 是否默认实现。
	 * @return
	 */
	boolean isDefault();

	/**
	 * 适用的数据库类型。
	 * @return
	 */
	String getDbType();

	/**
	 * 当前应用中租户的 schema。
	 * @param tenantId
	 * @return
	 */
	String getSchema(String tenantId);

	/**
	 * 指定应用中租户的 schema。
	 * @param tenantId
	 * @param providerId
	 * @return
	 */
	String getSchemaName(String tenantId, String providerId);

	/**
	 * 指定应用中租户的数据源别名。
	 * @param tenantId
	 * @param providerId
	 * @return
	 */
	String getDsAlias(String tenantId, String providerId);

	String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters);

	String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters);

	String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters);

	String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters);
}
