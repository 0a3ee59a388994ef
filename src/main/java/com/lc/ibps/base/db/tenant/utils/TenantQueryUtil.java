/*
 * Static helpers that fetch tenant records as maps, each through an ITenantQueryService chosen by
 * getQuery on every call. getReal caches one tenant per thread; get first reuses the tenant bound
 * to TenantContext, else loads it via getReal and insists the oauth2 provider's schema is created.
 * The String-based findAllPassed splits a comma list of provider ids and returns created tenants.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.tenant.exception.TenantSchemaUncrateException;
import com.lc.ibps.base.db.tenant.service.ITenantQueryService;
import com.lc.ibps.base.saas.constants.TenantSchemaStatus;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 租户通用查询接口
 * 
 *
 */
public class TenantQueryUtil {

	/**
	 * 根据租户ID获取真实的租户信息
	 * 
	 * @param id 租户ID
	 * @return
	 */
	public static Map<String, Object> getReal(String id) {
		// Thread-scoped cache key, e.g. id "t1" gives "real.t1".
		String key = "real." + id;
		Object obj = ThreadContextUtil.getProperty(key);
		// An empty cached value counts as a miss, so a lookup that returned null or empty is
		// repeated on every call.
		if (BeanUtils.isEmpty(obj)) {
			ITenantQueryService tenantQueryService = getQuery();
			Map<String, Object> po = tenantQueryService.get(id);
			ThreadContextUtil.addProperty(key, po);
			return po;
		}
		return (Map<String, Object>) obj;
	}

	/**
	 * 根据租户ID获取当前租户信息
	 * 
	 * @param id 租户ID
	 * @return
	 */
	@SuppressWarnings("all")
	public static Map<String, Object> get(String id) {
		// Yields null when tenancy is disabled or for the id "-999".
		if (TenantUtil.isTenantEnabled() && !"-999".equals(id)) {
			Object tenant = TenantContext.getTenant();
			// A matching context tenant is returned as is, skipping the schema checks below.
			if (BeanUtils.isNotEmpty(tenant)) {
				Map<String, Object> po = (Map<String, Object>) tenant;
				if (id.equals(po.get("id"))) {
					return po;
				}
			}

			Map<String, Object> po = getReal(id);
			if (BeanUtils.isNotEmpty(po)) {
				List<Map<String, Object>> saasTenantSchemaPos = (List<Map<String, Object>>) po.get("saasTenantSchemaPos");
				// No schema entries at all means the tenant space was never created.
				if (BeanUtils.isEmpty(saasTenantSchemaPos)) {
					throw new TenantSchemaUncrateException(I18nUtil.getMessage("com.lc.ibps.base.db.tenant.utils.TenantQueryUtil.get.ex"));
				}
				// 取出oauth2的schema检测是否为正常状态
				String oauthProviderId = AppUtil.getProperty("app.oauth2server.id", "ibps-oauthserver-provider");
				Map<String, Object> oauthSaasTenantSchemaPo = null;
				for (Map<String, Object> saasTenantSchemaPo : saasTenantSchemaPos) {
					String providerId = String.valueOf(saasTenantSchemaPo.get("providerId"));
					// Case-insensitive match where the first hit wins; String.valueOf turns a
					// missing providerId into "null".
					if (oauthProviderId.equalsIgnoreCase(providerId)) {
						oauthSaasTenantSchemaPo = saasTenantSchemaPo;
						break;
					}
				}

				// Throws unless an oauth2 schema was found, its status equals CREATED and its
				// schema name is present and non-blank.
				if (BeanUtils.isEmpty(oauthSaasTenantSchemaPo)//
						|| !TenantSchemaStatus.CREATED.getValue().equals(oauthSaasTenantSchemaPo.get("schemaStatus"))//
						|| BeanUtils.isEmpty(oauthSaasTenantSchemaPo.get("schema"))//
						|| StringUtil.isBlank(oauthSaasTenantSchemaPo.get("schema").toString())//
				) {
					throw new BaseException(StateEnum.ERROR_SAAS_TENANT_SPACE_NOT_CREATED.getCode(), StateEnum.ERROR_SAAS_TENANT_SPACE_NOT_CREATED.getText(), new Object[0]);
				}
				return po;
			}
			// Reached only when getReal returned an empty result, which is passed back unchanged.
			return po;
		}
		return null;
	}

	/**
	 * 查询所有审核通过的租户信息
	 * 
	 * @return
	 */
	public static List<Map> findAllPassed() {
		ITenantQueryService tenantQueryService = getQuery();
		return tenantQueryService.findAllPassed();
	}
	
	/**
	 * 查询所有审核通过的租户信息
	 * 
	 * @return
	 */
	public static List<Map> findAllPassed4Bpm() {
		String providerIds = AppUtil.getProperty("com.lc.ibps.quartz.reminder.providerIds", "ibps-business-provider,ibps-platform-provider");
		return findAllPassed(providerIds);
	}
	
	
	/**
	 * 查询所有审核通过的租户信息
	 * 
	 * @param providerIds
	 * @return
	 */
	public static List<Map> findAllPassed(String providerIds) {
		// Blank input falls back to the same default providers as findAllPassed4Bpm.
		if (StringUtil.isBlank(providerIds)) {
			providerIds = "ibps-business-provider,ibps-platform-provider";
		}
		// Entries are not trimmed: "a, b" yields " b".
		String[] providerIdsArr = providerIds.split(",");
		List<String> providerIdsList = Arrays.asList(providerIdsArr);
		ITenantQueryService tenantQueryService = getQuery();
		// Uses findAllCreated, so only tenants created for these providers come back.
		return tenantQueryService.findAllCreated(providerIdsList);
	}

	/**
	 * 获取租户信息接口
	 * 
	 * @return
	 */
	public static ITenantQueryService getQuery() {
		// 远程查询
		ITenantQueryService tenantGetService = (ITenantQueryService) AppUtil.getBean("remoteTenantQueryService");

		// 供应商ID
		String providerIdsStr = AppUtil.getProperty("app.tenant.local.ids", "ibps-oauthserver-provider,ibps-platform-provider");
		String[] providerIdsArr = providerIdsStr.split(",");
		List<String> providerIdsList = Arrays.asList(providerIdsArr);
		// Local query is used when the running application's name appears in the configured list.
		String currentProviderId = AppUtil.getApplicationName();

		// 本地查询
		if (providerIdsList.contains(currentProviderId)) {
			tenantGetService = (ITenantQueryService) AppUtil.getBean("localTenantQueryService");
		}
		return tenantGetService;
	}

}
