/*
 * Base class for table and index operators: it holds an injected JdbcTemplate and dialect and runs
 * DDL for the current tenant. execute rewrites the SQL for the tenant's schema. It runs the SQL on
 * the tenant's data source when one is configured, otherwise on the injected template.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.relational.core.dialect.Dialect;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 表元数据、表和索引操作的公共基类
 */
public abstract class BaseDbType {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	protected JdbcTemplate jdbcTemplate;

	protected Dialect dialect;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}

    /**
     * 执行
     *
     * @param sql
     */
    protected void execute(String sql) {
        // The SQL is rewritten before the data source is chosen, and both steps read the current
        // tenant id and provider id.
        sql = TenantUtil.TenantSchemaDdlUtil.getSchemaDdlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
        String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
        // A blank alias means there is no tenant-specific data source, so the injected template
        // runs the statement.
        if(StringUtil.isBlank(dsAlias)){
        	this.jdbcTemplate.execute(sql);
        }else{
        	// The template is looked up by alias on each call; AppUtil returns null when the
        	// provider bean is missing.
        	JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
    		JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
    		jdbcTemplate.execute(sql);
        }
    }
}
