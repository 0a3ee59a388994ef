/*
 * Spring factory that builds the ITableMeta bean. getObject asks DatabaseFactory for the
 * BaseTableMeta that matches dbType, then wires in the injected JdbcTemplate and the dialect
 * DatabaseFactory returns for the same dbType, so dbType must be set before Spring calls
 * getObject.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.ITableMeta;

import lombok.Setter;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 表元数据
 */
@Setter
public class TableMetaFactoryBean implements FactoryBean<ITableMeta> {

	private String dbType;
	private ICommonDao<?> commonDao;
	private JdbcTemplate jdbcTemplate;

	@Override
	public ITableMeta getObject() {
		BaseTableMeta tableMeta = DatabaseFactory.getTableMetaByDbType(dbType);
		tableMeta.setJdbcTemplate(jdbcTemplate);
		tableMeta.setDialect(DatabaseFactory.getDialect(dbType));
		return tableMeta;
	}

	@Override
	public Class<?> getObjectType() {
		return ITableMeta.class;
	}
}
