/*
 * Single-statement form of TransactionCallbackForSqls: it wraps the SQL and its argument rows into
 * a one-entry map, so execution, rollback and the returned exception all follow that class.
 */
package com.lc.ibps.base.db.jdbc;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 在事务中执行一条SQL(有参数时批量执行)，出错时回滚并返回异常，成功返回null
 */
public class TransactionCallbackForSql extends TransactionCallbackForSqls {

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args) {
		this(jdbcTemplate, sql, args, null);
	}

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args, Function<Void, Void> execution) {
		// With a null or empty args list, the statement runs once without parameters.
		super(jdbcTemplate, Collections.singletonMap(sql, args), execution);
	}
}
