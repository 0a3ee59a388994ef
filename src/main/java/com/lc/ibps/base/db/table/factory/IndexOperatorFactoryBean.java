/*
 * Spring factory bean that builds the index operator for the configured dbType and gives it the
 * JdbcTemplate and dialect it runs with.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.IIndexOperator;

import lombok.Setter;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.data.relational.core.dialect.Dialect;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 索引操作
 */
@Setter
public class IndexOperatorFactoryBean implements FactoryBean<IIndexOperator> {

	private String dbType;
	private ICommonDao<?> commonDao;
	private JdbcTemplate jdbcTemplate;
	private Dialect dialect;

	@Override
	public IIndexOperator getObject() {
		// A new operator is created on each call; FactoryBean's default isSingleton of true makes
		// Spring cache the first one.
		BaseIndexOperator indexOperator = DatabaseFactory.getIndexOperator(dbType);
		indexOperator.setJdbcTemplate(jdbcTemplate);
		// Both setters run before the operator is returned; a property left null here stays null
		// in the operator.
		indexOperator.setDialect(dialect);
		return indexOperator;
	}

	@Override
	public Class<?> getObjectType() {
		return IIndexOperator.class;
	}
}
