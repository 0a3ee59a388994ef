package com.lc.ibps.base.db.table.base;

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
}
