/*
 * Spring factory bean that exposes the dialect for the configured dbType; a missing or unsupported
 * dbType fails when Spring calls getObject.
 */
package com.lc.ibps.base.db.table.factory;

import lombok.Setter;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.data.relational.core.dialect.Dialect;

/**
 * 方言
 */
@Setter
public class DialectFactoryBean implements FactoryBean<Dialect> {

	private String dbType;

	@Override
	public Dialect getObject() {
		return DatabaseFactory.getDialect(dbType);
	}

	@Override
	public Class<?> getObjectType() {
		return Dialect.class;
	}
}
