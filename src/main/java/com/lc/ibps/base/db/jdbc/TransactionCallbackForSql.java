package com.lc.ibps.base.db.jdbc;

import java.util.List;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * 在事务中执行一条SQL(有参数时批量执行)，出错时回滚并返回异常，成功返回null
 */
public class TransactionCallbackForSql implements TransactionCallback<Object> {

	private final JdbcTemplate jdbcTemplate;
	private final String sql;
	private final List<Object[]> args;
	private final Function<Void, Void> execution;

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args) {
		this(jdbcTemplate, sql, args, null);
	}

	public TransactionCallbackForSql(JdbcTemplate jdbcTemplate, String sql, List<Object[]> args, Function<Void, Void> execution) {
		this.jdbcTemplate = jdbcTemplate;
		this.sql = sql;
		this.args = args;
		this.execution = execution;
	}

	@Override
	public Object doInTransaction(TransactionStatus status) {
		try {
			if (args != null && !args.isEmpty()) {
				jdbcTemplate.batchUpdate(sql, args);
			} else {
				jdbcTemplate.execute(sql);
			}
			if (execution != null) {
				execution.apply(null);
			}
			return null;
		} catch (Exception e) {
			status.setRollbackOnly();
			return e;
		}
	}
}
