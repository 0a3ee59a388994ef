/*
 * Answers tenant questions with plain SQL through JdbcTemplate against the tenant table and the
 * tenant schema table. Tenant rows come back either as maps or mapped onto TenantEntity. Status
 * 'passed' marks an approved tenant, and schema status 'CREATED' marks a schema that exists for a
 * provider. The created queries combine both rules, keeping approved tenants that have at least
 * one CREATED schema among the given provider ids.
 */
package com.lc.ibps.base.db.tenant.service.impl;

import com.lc.ibps.base.db.tenant.service.ITenantQueryService;
import com.lc.ibps.base.framework.persistence.entity.TenantEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 本地租户查询：直接读取本库的租户表（ibps_saas_tenant）和租户空间表（ibps_saas_tenant_schema）。
 */
@Service("localTenantQueryService")
public class LocalTenantQueryService implements ITenantQueryService {

	/**
	 * The aliases id, name and status become the map keys and the property names that
	 * BeanPropertyRowMapper matches.
	 */
	private static final String SELECT_TENANT = "select id_ id, name_ name, status_ status from ibps_saas_tenant t ";
	/**
	 * Ends with a space so further conditions can be appended directly.
	 */
	private static final String WHERE_PASSED = "where t.status_ = 'passed' ";
	/** schema 在 MySQL 中是保留字，别名加引号 */
	private static final String SELECT_SCHEMA = "select tenant_id_ tenantId, provider_id_ providerId, schema_ \"schema\", ds_alias_ dsAlias, schema_status_ schemaStatus from ibps_saas_tenant_schema where tenant_id_ = ?";

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public Map<String, Object> get(String id) {
		// singleResult yields null when no row matches and throws when more than one row matches.
		Map<String, Object> tenant = DataAccessUtils.singleResult(jdbcTemplate.queryForList(SELECT_TENANT + "where t.id_ = ?", id));
		if (null != tenant) {
			// Schema rows are attached only when the tenant exists; a missing tenant returns null
			// with no second query.
			tenant.put("saasTenantSchemaPos", jdbcTemplate.queryForList(SELECT_SCHEMA, id));
		}
		return tenant;
	}

	@Override
	public TenantEntity getEntity(String id) {
		return DataAccessUtils.singleResult(jdbcTemplate.query(SELECT_TENANT + "where t.id_ = ?", new BeanPropertyRowMapper<>(TenantEntity.class), id));
	}

	@Override
	public List<Map> findAllPassed() {
		// The rows are copied into a new ArrayList so that the List<Map<String, Object>> fits the
		// raw List<Map> return type.
		return new ArrayList<>(jdbcTemplate.queryForList(SELECT_TENANT + WHERE_PASSED));
	}

	@Override
	public List<TenantEntity> findAllPassedEntities() {
		return jdbcTemplate.query(SELECT_TENANT + WHERE_PASSED, new BeanPropertyRowMapper<>(TenantEntity.class));
	}

	@Override
	public List<Map> findAllCreated(List<String> providerIds) {
		// An empty provider list returns at once, because an empty in () list would be invalid
		// SQL.
		if (providerIds.isEmpty()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(jdbcTemplate.queryForList(createdSql(providerIds), providerIds.toArray()));
	}

	@Override
	public List<TenantEntity> findAllCreatedEntities(List<String> providerIds) {
		if (providerIds.isEmpty()) {
			return new ArrayList<>();
		}
		return jdbcTemplate.query(createdSql(providerIds), new BeanPropertyRowMapper<>(TenantEntity.class), providerIds.toArray());
	}

	@Override
	public int countByProvidrAndDsAlias(String providerId, String dsAlias) {
		return jdbcTemplate.queryForObject("select count(1) from ibps_saas_tenant_schema where provider_id_ = ? and ds_alias_ = ?", Integer.class, providerId, dsAlias);
	}

	@Override
	public boolean isEnabled(String id) {
		// Counts approved tenants with this id; any match means the tenant is enabled.
		return jdbcTemplate.queryForObject("select count(1) from ibps_saas_tenant t " + WHERE_PASSED + "and t.id_ = ?", Integer.class, id) > 0;
	}

	@Override
	public boolean isCreated(String providerId, String dsAlias) {
		// Only schemas already in state CREATED count; any other state gives false.
		return jdbcTemplate.queryForObject("select count(1) from ibps_saas_tenant_schema where provider_id_ = ? and ds_alias_ = ? and schema_status_ = 'CREATED'", Integer.class, providerId, dsAlias) > 0;
	}

	/**
	 * 审核通过且在任一应用中已创建空间的租户。
	 */
	private String createdSql(List<String> providerIds) {
		// One placeholder is added per id, so two ids give "in (?,?)", and the values bind in
		// order from toArray().
		return SELECT_TENANT + WHERE_PASSED + "and exists (select 1 from ibps_saas_tenant_schema s where s.tenant_id_ = t.id_ and s.schema_status_ = 'CREATED' and s.provider_id_ in ("
				+ String.join(",", Collections.nCopies(providerIds.size(), "?")) + "))";
	}
}
