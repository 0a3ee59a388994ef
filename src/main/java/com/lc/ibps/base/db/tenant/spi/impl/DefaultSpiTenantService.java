/*
 * Default tenant SPI. The schema and data-source alias are read from the saasTenantSchemaPos list
 * in the tenant record, taking the first entry for the requested provider whose status is CREATED.
 * SQL rewriting is delegated to TenantSqlScriptUtil with that schema. The ById methods resolve the
 * schema through this lookup, while the ByTenantName methods pass the tenant name straight through
 * as the schema.
 */
package com.lc.ibps.base.db.tenant.spi.impl;

import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.spi.SpiTenantService;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TenantSqlScriptUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.saas.constants.TenantSchemaStatus;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 默认的租户实现：租户的 schema 和数据源别名取自租户信息中已创建的租户空间（saasTenantSchemaPos）。
 */
public class DefaultSpiTenantService implements SpiTenantService {

	@Override
	public boolean isDefault() {
		return true;
	}

	/**
	 * 适用于任何数据库类型，即当前的类型。
	 */
	@Override
	public String getDbType() {
		return DbUtil.getCurDBtype();
	}

	@Override
	public String getSchema(String tenantId) {
		// Resolves against the provider of the current application, as given by TenantUtil.
		return getSchemaName(tenantId, TenantUtil.getProviderId());
	}

	@Override
	public String getSchemaName(String tenantId, String providerId) {
		return getTenantSchemaValue(tenantId, providerId, "schema");
	}

	@Override
	public String getDsAlias(String tenantId, String providerId) {
		return getTenantSchemaValue(tenantId, providerId, "dsAlias");
	}

	@Override
	public String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
		return TenantSqlScriptUtil.formatSchemaForDDL(sourceSql, getSchemaName(tenantId, providerId));
	}

	@Override
	public String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
		return TenantSqlScriptUtil.formatSchemaForDDL(sourceSql, tenantName);
	}

	@Override
	public String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
		return TenantSqlScriptUtil.formatSchemaForDML(sourceSql, getSchemaName(tenantId, providerId));
	}

	@Override
	public String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
		return TenantSqlScriptUtil.formatSchemaForDML(sourceSql, tenantName);
	}

	/**
	 * 租户在应用中已创建空间的属性值，没有时返回空串。
	 */
	@SuppressWarnings("unchecked")
	private String getTenantSchemaValue(String tenantId, String providerId, String key) {
		Map<String, Object> tenant = TenantQueryUtil.get(tenantId);
		if (null == tenant || null == tenant.get("saasTenantSchemaPos")) {
			return "";
		}
		// Only the first match counts. For providerId p1 with entries [{p1, a status other than
		// CREATED, s0}, {p1, CREATED, s1}], the first entry is skipped because of its status and
		// s1 is returned.
		for (Map<String, Object> schemaPo : (List<Map<String, Object>>) tenant.get("saasTenantSchemaPos")) {
			// Objects.equals lets a null providerId match entries that have no providerId.
			if (Objects.equals(providerId, schemaPo.get("providerId"))
					&& TenantSchemaStatus.CREATED.getValue().equals(schemaPo.get("schemaStatus"))) {
				// A missing or null value under key also yields an empty string, so callers never
				// receive null.
				return Objects.toString(schemaPo.get(key), "");
			}
		}
		return "";
	}
}
