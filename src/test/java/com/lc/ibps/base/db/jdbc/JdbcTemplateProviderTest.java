/*
 * Drives the context's JdbcTemplateProvider against a jdbc_demo table. It covers inserts that
 * return the generated key, batch updates and several query forms, then statements run in one
 * transaction with optional callbacks and propagation. Last come templates and table metadata
 * chosen by data-source alias. setUp empties the table before each test, the helpers build
 * parameter rows and ordered statement maps for the provider, and results are checked through the
 * autowired JdbcTemplate.
 */
package com.lc.ibps.base.db.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableMeta;
import com.lc.ibps.base.db.util.JdbcTemplateUtil;
import com.lc.ibps.base.db.util.TableMetaUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 上下文中的 JdbcTemplateProvider 在 jdbc_demo 上执行、查询、分事务执行，并按别名取 JdbcTemplate。
 */
@SpringBootTest
class JdbcTemplateProviderTest {

	/**
	 * name_ is UNIQUE, so inserting an existing name fails; the rollback checks below rely on
	 * that.
	 */
	private static final String INSERT = "INSERT INTO jdbc_demo (name_) VALUES (?)";

	@Autowired
	private JdbcTemplateProvider provider;
	@Autowired
	private ApplicationContext context;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private IDataSourceDefService dataSourceDef;
	@Autowired
	private TransactionTemplate transactionTemplate;

	@BeforeEach
	void setUp() {
		// 测试中有多个上下文：让 AppUtil 指向本测试的上下文
		context.getBean(AppUtil.class).setApplicationContext(context);
		// DELETE leaves the auto-increment counter where it was, so the tests read the generated
		// id rather than assume one.
		jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS jdbc_demo (id_ int AUTO_INCREMENT PRIMARY KEY, name_ varchar(16) UNIQUE)");
		jdbcTemplate.execute("DELETE FROM jdbc_demo");
	}

	@Test
	void insertBatchAndQuery() {
		int id = provider.insertAndGetAutoIncrementId(jdbcTemplate, INSERT, new Object[] { "a" });
		// Rows are inserted back to back, so the utility's insert gets the key right after the
		// provider's.
		assertEquals(id + 1, JdbcTemplateUtil.insertAndGetAutoIncrementId(jdbcTemplate, INSERT, new Object[] { "b" }));
		provider.batchUpdate(INSERT, rows("c", "d"));
		assertEquals("a", provider.queryForMap("SELECT name_ FROM jdbc_demo WHERE id_ = ?", id).get("name_"));
		// The rows after 'a' are b, c and d, so the count is 3.
		SqlRowSet rowSet = provider.queryForRowSet("SELECT count(*) FROM jdbc_demo WHERE id_ > ?", id);
		assertTrue(rowSet.next() && rowSet.getInt(1) == 3);
		assertEquals(List.of("a", "b", "c", "d"), provider.query((rs, i) -> rs.getString(1), "SELECT name_ FROM jdbc_demo WHERE id_ >= ? ORDER BY id_", id));
	}

	@Test
	void transactionsCommitOrRollBack() {
		int[] runs = { 0 };
		// A one-element array lets the lambda bump the counter; it counts callback runs after
		// successful transactions.
		Function<Void, Void> count = v -> {
			runs[0]++;
			return null;
		};
		Function<Void, Void> fail = v -> {
			throw new IllegalStateException("rollback");
		};
		provider.executeSqlInTranscation(INSERT, rows("a", "b"));
		// null parameters for a statement whose value is written inline.
		provider.executeSqlInTranscation("INSERT INTO jdbc_demo (name_) VALUES ('c')", null, count);
		provider.executeSqlsInTranscation(sqls("d", "UPDATE jdbc_demo SET name_ = 'a2' WHERE name_ = 'a'"));
		provider.executeSqlsInTranscation(sqls("e", "DELETE FROM jdbc_demo WHERE name_ = 'b'"), count);
		// Only the two calls given the count callback ran it.
		assertEquals(2, runs[0]);
		assertEquals(List.of("a2", "c", "d", "e"), names());

		// 一条失败（名称重复）或回调失败：整个事务回滚，异常包在 RuntimeException 中返回
		RuntimeException e = assertThrows(RuntimeException.class, () -> provider.executeSqlInTranscation(INSERT, rows("x", "c")));
		// 'x' goes in, then 'c' hits the unique key, so the whole call rolls back and 'x' is gone
		// too; the provider wraps the DataAccessException as the cause.
		assertInstanceOf(DataAccessException.class, e.getCause());
		assertThrows(RuntimeException.class, () -> provider.executeSqlInTranscation(INSERT, rows("x"), fail));
		// Setting every name to 'c' breaks the unique key after 'x' was inserted.
		assertThrows(RuntimeException.class, () -> provider.executeSqlsInTranscation(sqls("x", "UPDATE jdbc_demo SET name_ = 'c'")));
		// Both statements succeed, but the callback throws, which still undoes them.
		assertThrows(RuntimeException.class, () -> provider.executeSqlsInTranscation(sqls("x", "DELETE FROM jdbc_demo"), fail));
		assertEquals(List.of("a2", "c", "d", "e"), names());

		// 传播行为：REQUIRES_NEW 在外层回滚后仍提交，默认的 REQUIRED 随外层回滚
		transactionTemplate.executeWithoutResult(status -> {
			// The outer transaction is marked rollback-only. The REQUIRES_NEW call commits 'f' and
			// the removal of 'c' on its own, while the default call joins the outer one, so 'g'
			// and the removal of 'd' are undone.
			provider.executeSqlsInTranscation(sqls("f", "DELETE FROM jdbc_demo WHERE name_ = 'c'"), TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			provider.executeSqlsInTranscation(sqls("g", "DELETE FROM jdbc_demo WHERE name_ = 'd'"));
			status.setRollbackOnly();
		});
		assertEquals(List.of("a2", "d", "e", "f"), names());
		// A REQUIRES_NEW call that fails itself rolls back only its own work.
		assertThrows(RuntimeException.class, () -> provider.executeSqlsInTranscation(sqls("x", "UPDATE jdbc_demo SET name_ = 'd'"),
				TransactionDefinition.PROPAGATION_REQUIRES_NEW));
		assertEquals(List.of("a2", "d", "e", "f"), names());
	}

	@Test
	void jdbcTemplateByAlias() {
		// A null alias gives a template on the context's default DataSource.
		assertSame(dataSource, provider.getJdbcTemplate(null).getDataSource());
		jdbcTemplate.execute("CREATE DATABASE IF NOT EXISTS ibps_jdbc_other");
		DataSourceVo vo = new DataSourceVo();
		vo.setAlias("otherDs");
		vo.setDriverClass("org.mariadb.jdbc.Driver");
		vo.setDriverUrl("jdbc:mariadb://localhost:3306/ibps_jdbc_other");
		vo.setUser("ibps");
		vo.setPassword("ibps");
		// Registers otherDs for a second schema on the same server, created just above.
		dataSourceDef.createDataSource(vo);
		JdbcTemplate other = provider.getJdbcTemplate("otherDs");
		// The template for an alias is reused on later calls.
		assertSame(other, provider.getJdbcTemplate("otherDs"));
		assertEquals("ibps_jdbc_other", other.queryForObject("SELECT database()", String.class));
		assertThrows(DataSourceException.class, () -> provider.getJdbcTemplate("noSuchDs"));

		// Table metadata by alias follows the same registry: jdbc_demo exists only in the default
		// schema.
		BaseTableMeta meta = TableMetaUtil.getTableMetaByDsAlias("otherDs");
		assertInstanceOf(MySQLTableMeta.class, meta);
		assertFalse(meta.isTableExist("jdbc_demo"));
		assertTrue(TableMetaUtil.getTableMetaByDsAlias(DataSourceUtil.getDefaultDsAlias()).isTableExist("jdbc_demo"));
		assertThrows(DataSourceException.class, () -> TableMetaUtil.getTableMetaByDsAlias("noSuchDs"));
	}

	private static List<Object[]> rows(String... names) {
		// Each name becomes a one-element parameter array, one batch row per name.
		return Stream.of(names).map(name -> new Object[] { name }).collect(Collectors.toList());
	}

	/** 插入一行，再执行一条不带参数的语句。 */
	private static Map<String, List<Object[]>> sqls(String name, String sql) {
		// LinkedHashMap keeps the insert ahead of the second statement; the empty list still runs
		// that statement once, as the 'a' to 'a2' update shows.
		Map<String, List<Object[]>> sqls = new LinkedHashMap<>();
		sqls.put(INSERT, rows(name));
		sqls.put(sql, Collections.emptyList());
		return sqls;
	}

	private List<String> names() {
		// Sorted by name, not id, so the expected lists read alphabetically.
		return jdbcTemplate.queryForList("SELECT name_ FROM jdbc_demo ORDER BY name_", String.class);
	}
}
