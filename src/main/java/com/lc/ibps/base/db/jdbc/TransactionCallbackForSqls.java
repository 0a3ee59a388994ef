/*
 * Runs a set of SQL statements inside a Spring transaction and reports failure through the return
 * value instead of throwing. Each map entry is one statement with its parameter rows. An optional
 * callback runs after the statements, in the same transaction.
 */
package com.lc.ibps.base.db.jdbc;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * 在事务中按顺序执行多条SQL(有参数时批量执行)，出错时回滚并返回异常，成功返回null
 */
public class TransactionCallbackForSqls implements TransactionCallback<Object> {

	private final JdbcTemplate jdbcTemplate;
	private final Map<String, List<Object[]>> sqls;
	private final Function<Void, Void> execution;

	public TransactionCallbackForSqls(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls) {
		this(jdbcTemplate, sqls, null);
	}

	public TransactionCallbackForSqls(JdbcTemplate jdbcTemplate, Map<String, List<Object[]>> sqls, Function<Void, Void> execution) {
		this.jdbcTemplate = jdbcTemplate;
		this.sqls = sqls;
		this.execution = execution;
	}

	@Override
	public Object doInTransaction(TransactionStatus status) {
		try {
			// Statements run in the map's iteration order, so pass an ordered map such as
			// LinkedHashMap when order matters.
			for (Map.Entry<String, List<Object[]>> entry : sqls.entrySet()) {
				// With rows, the statement runs once per row in a JDBC batch; with null or no
				// rows, it runs once with no parameters.
				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					jdbcTemplate.batchUpdate(entry.getKey(), entry.getValue());
				} else {
					jdbcTemplate.execute(entry.getKey());
				}
			}
			if (execution != null) {
				execution.apply(null);
			}
			return null;
		} catch (Exception e) {
			// Marks the transaction for rollback and returns the exception, so the caller must
			// check for a non-null result; the transaction template itself sees no exception.
			status.setRollbackOnly();
			return e;
		}
	}
}
