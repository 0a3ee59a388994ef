/*
 * Runs the shared table-structure tests under the default mysql configuration on a local MariaDB.
 * It adds two MySQL-only cases: NOT NULL columns without defaults, and isEmpty on a schema with no
 * tables.
 */
package com.lc.ibps.base.db.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.db.table.model.DefaultColumn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * db.dbType=mysql（默认配置）在本机 MariaDB 上的表结构操作。
 */
@SpringBootTest
class MySQLTableOperatorTest extends TableOperatorTestBase {

	@Autowired
	DataSource dataSource;
	@Autowired
	TransactionTemplate transactionTemplate;

	@Override
	List<String> expectedColumnTypes() {
		// int takes no length, and number adds its 2 decimals to the length: 20 + 2 gives
		// decimal(22,2).
		return List.of("varchar(20)", "decimal(22,2)", "int", "date", "datetime", "longtext", "longblob");
	}

	/** 非空字段没有默认值：日期型取 current_timestamp，其他类型不报错（MySQL 有隐含默认值） */
	@Test
	void notNullColumnWithoutDefault() throws Exception {
		DefaultColumn id = column("id_", "varchar", 64, null, "N");
		id.setIsPk("Y");
		tableOperator.createTable(table(MAIN, null, id, column("created_", "datetime", 0, null, "N"),
				column("code_", "varchar", 8, null, "N")));
		tableOperator.addColumn(MAIN, column("day_", "date", 0, null, "N"));
		// Only id_ and code_ are given; the count shows that both date columns still received a
		// value.
		jdbcTemplate.update("insert into " + MAIN + " (id_, code_) values ('1', 'c')");
		assertEquals(0, jdbcTemplate.queryForObject("select count(*) from " + MAIN
				+ " where created_ is null or day_ is null", Integer.class));
	}

	@Test
	void isEmptyOnlyForSchemaWithoutTables() {
		jdbcTemplate.execute("create database if not exists ibps_empty");
		assertFalse(tableMeta.isEmpty());
		// 同一事务内的连接临时切到空库 ibps_empty
		assertTrue(transactionTemplate.<Boolean>execute(status -> {
			// Inside the transaction, this returns the connection bound to it, so the catalog
			// switch holds for the isEmpty call made within it.
			Connection connection = DataSourceUtils.getConnection(dataSource);
			try {
				connection.setCatalog("ibps_empty");
				try {
					return tableMeta.isEmpty();
				} finally {
					// Restores the catalog before the connection is released, so later work is not
					// left on ibps_empty.
					connection.setCatalog("ibps");
				}
			} catch (SQLException e) {
				// SQLException is checked, and the callback cannot throw it.
				throw new IllegalStateException(e);
			}
		}));
	}
}
