/*
 * Spring factory that builds the ITableOperator bean: getObject asks DatabaseFactory for the
 * BaseTableOperator that matches dbType, then wires in the injected JdbcTemplate, dialect and
 * index operator.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableOperator;

import lombok.Setter;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.data.relational.core.dialect.Dialect;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 表结构操作
 */
@Setter
public class TableOperatorFactoryBean implements FactoryBean<ITableOperator> {

	private String dbType;
	private ICommonDao<?> commonDao;
	private JdbcTemplate jdbcTemplate;
	private IIndexOperator indexOperator;
	private Dialect dialect;

	@Override
	public ITableOperator getObject() {
		BaseTableOperator tableOperator = DatabaseFactory.getTableOperator(dbType);
		tableOperator.setJdbcTemplate(jdbcTemplate);
		// The dialect comes from the injected property and is not derived from dbType, so dbType
		// only selects the operator class.
		tableOperator.setDialect(dialect);
		tableOperator.setIndexOperator(indexOperator);
		return tableOperator;
	}

	@Override
	public Class<?> getObjectType() {
		return ITableOperator.class;
	}
}
