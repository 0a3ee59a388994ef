/*
 * Builds the platform DataSource from a classpath XML file and queries ibps_saas_tenant_schema for
 * rows in CREATED status that belong to the current application. loadSchemas turns each row with a
 * non-blank schema into a (datasource alias, schema) parameter, and loadTenantIds turns each
 * non-blank tenant id into a (tenant id, tenant id) parameter. Both methods rebuild the DataSource
 * on every call. Both return an empty parameter array when no XML is found, no node is marked
 * default, or the query returns no rows.
 */
package com.lc.ibps.base.db.bootstrap;

import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.framework.model.OperatorParamter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class AbstractDatabaseInitializable extends AbstractInitializable {
	private final static Logger logger = LoggerFactory.getLogger(AbstractDatabaseInitializable.class);
	
	private final static String DEFAULT_XML_PATH = "conf/dataSource-platform.xml";
	private final static String XML_PATH = "conf/dataSource-platform-%s.xml";
	/**
	 * Most specific candidate; for example db.dbType "mysql" with profile "dev" gives
	 * conf/dataSource-platform-mysql-dev.xml, then conf/dataSource-platform-dev.xml, then
	 * DEFAULT_XML_PATH.
	 */
	private final static String XML_TYPE_PATH = "conf/dataSource-platform-%s-%s.xml";
	
	@Override
	protected OperatorParamter[] loadSchemas() {
		DataSource ds = loadPlatformDataSource();
		// A null DataSource comes from a missing XML file or from having no default node; the
		// result is then an empty parameter array rather than an error.
		if(BeanUtils.isEmpty(ds)) {
			return OperatorParamter.Builder.create().build();
		}
		
		JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
		
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select ");
		sqlBuilder.append("tenant_id_,schema_,ds_alias_ ");
		sqlBuilder.append("from ibps_saas_tenant_schema ");
		// Only tenants whose schema has been created and is non-empty are returned, and only those
		// provided by this application name.
		sqlBuilder.append("where schema_status_='CREATED' and schema_ is not null and schema_ not in ('') and provider_id_ = '");
		sqlBuilder.append(AppUtil.getApplicationName()).append("'");
		
		List<Map<String, Object>> datas = jdbcTemplate.queryForList(sqlBuilder.toString());
		
		if(BeanUtils.isNotEmpty(datas)) {
			OperatorParamter.Builder builder = OperatorParamter.Builder.create();
			for(Map<String, Object> data : datas) {
				// Null column values become "" so the blank check drops them; an empty alias is
				// still passed through with a valid schema.
				String schema = Optional.ofNullable(data.get("schema_")).orElse("").toString();
				String dsAlias = Optional.ofNullable(data.get("ds_alias_")).orElse("").toString();
				if(StringUtil.isNotBlank(schema)) {
					builder.add(dsAlias, schema);
				}
			}
			return builder.build();
		}
		
		return OperatorParamter.Builder.create().build();
	}
	
	@Override
	protected OperatorParamter[] loadTenantIds() {
		DataSource ds = loadPlatformDataSource();
		if(BeanUtils.isEmpty(ds)) {
			return OperatorParamter.Builder.create().build();
		}
		JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select ");
		sqlBuilder.append(" tenant_id_ ");
		sqlBuilder.append(" from ibps_saas_tenant_schema ");
		sqlBuilder.append(" where schema_status_='CREATED' and schema_ is not null and schema_ not in ('') and provider_id_ = '");
		sqlBuilder.append(AppUtil.getApplicationName()).append("'");
		//多个活用in来.现在先只取一个应用的
		List<Map<String, Object>> datas = jdbcTemplate.queryForList(sqlBuilder.toString());
		if(BeanUtils.isNotEmpty(datas)){
			OperatorParamter.Builder builder = OperatorParamter.Builder.create();
			for(Map<String, Object> data : datas) {
				String tenantId = Optional.ofNullable(data.get("tenant_id_")).orElse("").toString();
				if(StringUtil.isNotBlank(tenantId)) {
					// The tenant id serves as both key and value because no second column is
					// selected.
					builder.add(tenantId, tenantId);
				}
			}
			return builder.build();
		}
		return OperatorParamter.Builder.create().build();
	}
	
	/**
	 * 加载平台数据库
	 */
	private DataSource loadPlatformDataSource() {
		// Both properties fall back to defaults, so the lookup always has a file name to try.
		String dbType = AppUtil.getProperty("db.dbType", "mysql");
		
		String active = AppUtil.getProperty("spring.profiles.active", "dev");
		
		String xml = null;
		try {
			if(logger.isDebugEnabled()) {
				logger.debug("Loading datasource xml from {}.", String.format(XML_TYPE_PATH, dbType, active));
			}
			// Each failed read falls through to the next, less specific path.
			xml = FileUtil.readByClassPath(String.format(XML_TYPE_PATH, dbType, active));
		} catch(Exception e) {
			if(logger.isDebugEnabled()) {
				logger.debug("Don't exist datasource xml of {}.", String.format(XML_TYPE_PATH, dbType, active));
			}
			try {
				if(logger.isDebugEnabled()) {
					logger.debug("Loading datasource xml from {}.", String.format(XML_PATH, active));
				}
				xml = FileUtil.readByClassPath(String.format(XML_PATH, active));
			} catch (Exception e1) {
				if(logger.isDebugEnabled()) {
					logger.debug("Don't exist datasource xml of {}.", String.format(XML_PATH, active));
				}
				try {
					if(logger.isDebugEnabled()) {
						logger.debug("Loading datasource xml from {}.", DEFAULT_XML_PATH);
					}
					// A failure here is swallowed and leaves xml null, which is handled below.
					xml = FileUtil.readByClassPath(DEFAULT_XML_PATH);
				} catch (Exception e2) {}
			}
		}
		
		if(StringUtil.isBlank(xml)) {
			return null;
		}
	
		// Only nodes under this property path are read as platform datasources.
		List<DataSourceVo> dataSourceVos = DataSourceXmlUtil.toVos(xml, "com.lc.db.datasources.platform.node");
		
		DataSourceVo resultDataSourceVo = null;
		for(Object vo : dataSourceVos) {
			DataSourceVo dataSourceVo = new DataSourceVo();
			// Populates a fresh DataSourceVo from the parsed node so that later edits act on this
			// copy.
			BeanUtils.copyProperties(dataSourceVo, vo);
			logger.info("Loading datasource of {}", dataSourceVo.getDriverUrl());
			
			// Falls back to "SELECT 'x'" when the node defines no validation query, then adapts it
			// to the node's database type.
			String validationQuery = (String) dataSourceVo.getVariables().getOrDefault("validationQuery", "SELECT 'x'");
			validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
			dataSourceVo.getVariables().put("validationQuery", validationQuery);
			
			// If several nodes are marked default, the last one wins. The password edit below
			// still reaches it because it is the same object.
			if(dataSourceVo.getIsDefault()) {
				resultDataSourceVo =  dataSourceVo;
			}
			String password = dataSourceVo.getPassword();
			// Decryption applies to every node, but only when db.encrypt is true, compared
			// case-insensitively.
			if(isEncrypt()) {
				password = EncryptUtil.decrypt(password);
			}
			dataSourceVo.setPassword(password);
		}
		
		// With no default node, no DataSource is created and null is returned.
		if(BeanUtils.isNotEmpty(resultDataSourceVo)) {
			IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
			return dataSourceDefService.createDataSource(resultDataSourceVo);
		}
		
		return null;
	}
	
	private boolean isEncrypt() {
		// Lowercasing is redundant for Boolean.valueOf, which already ignores case; any value
		// other than "true" means no decryption.
		String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
		return Boolean.valueOf(encrypt);
	}
	
}
