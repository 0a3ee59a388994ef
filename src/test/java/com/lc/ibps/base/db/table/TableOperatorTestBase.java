/*
 * Holds the shared body of the MySQL and Oracle table-structure tests. They take tables through
 * create, add, alter, comment, index, foreign key and drop with the context's tableOperator,
 * indexOperator and tableMeta. Results are read back from JDBC DatabaseMetaData rather than from
 * the code under test. Subclasses supply the context and the expected column type names; column()
 * and table() build the models, meta() flattens metadata into a name-to-value map, and dropTables
 * runs before and after each test so both tables start and end absent.
 */
package com.lc.ibps.base.db.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * MySQL 与 Oracle 表结构操作测试的公共部分：经上下文的 tableOperator、tableMeta、indexOperator 做表结构操作，再从库的元数据读回。
 */
abstract class TableOperatorTestBase {

	/**
	 * SUB is dropped before MAIN, since SUB may hold a foreign key to MAIN.
	 */
	static final String MAIN = "ops_main", SUB = "ops_sub";

	@Autowired
	ITableOperator tableOperator;
	@Autowired
	ITableMeta tableMeta;
	@Autowired
	IIndexOperator indexOperator;
	@Autowired
	JdbcTemplate jdbcTemplate;
	@Autowired
	ApplicationContext context;

	/** varchar、number、int、date、datetime、clob、blob 长度 20（number 另有 2 位小数）的列类型 */
	abstract List<String> expectedColumnTypes();

	@BeforeEach
	@AfterEach
	void dropTables() {
		// 表操作经 AppUtil 取 tableMeta：指向本测试的上下文（测试中会有多个上下文）
		context.getBean(AppUtil.class).setApplicationContext(context);
		jdbcTemplate.execute("drop table if exists " + SUB);
		jdbcTemplate.execute("drop table if exists " + MAIN);
	}

	@Test
	void columnTypeFollowsTypeAndLengths() {
		// Each type name doubles as the column name; every column gets length 20 and is nullable.
		List<String> types = Arrays.stream("varchar number int date datetime clob blob".split(" "))
				.map(t -> tableMeta.getColumnType(column(t, t, 20, null, "Y"))).toList();
		assertEquals(expectedColumnTypes(), types);
	}

	@Test
	void tableStructureLifecycle() throws Exception {
		DefaultColumn id = column("id_", "varchar", 64, null, "N");
		id.setIsPk("Y");
		id.setComment("主键");
		// 注释与默认值中的引号、反斜杠、分号按字符串常量写入
		DefaultColumn name = column("name_", "varchar", 32, "C:\\it's", "Y");
		// name_ gets an index, and its default holds a backslash and a quote that must come back
		// unchanged.
		name.setIsIndex("Y");
		name.setComment("名'称");
		DefaultColumn birth = column("birth_", "date", 0, "2020-01-02", "Y");
		birth.setFormat("yyyy-MM-dd");
		tableOperator.createTable(table(MAIN, "主'表", id, name, column("amount_", "number", 10, "1.5", "Y"),
				birth, column("note_", "clob", 0, null, "N")));
		assertTrue(tableMeta.isTableExist(MAIN));
		assertFalse(tableMeta.isEmpty());
		assertEquals("主'表", meta(MAIN, "table").get(MAIN));
		assertEquals(Set.of("id_"), meta(MAIN, "pk").keySet());
		// Indexes on a column are named idx_ plus the table plus the column.
		assertTrue(meta(MAIN, "index").containsKey("idx_ops_main_name_"));
		Map<String, String> columns = meta(MAIN, "column");
		assertEquals("64,0,主键", columns.get("id_"));
		assertEquals("32,0,名'称", columns.get("name_"));
		// Length 10 with 2 decimals reads back as size 12, scale 2, because the decimals are added
		// to the length.
		assertEquals("12,2,", columns.get("amount_"));
		// Only id_ and note_ are given, so name_, amount_ and birth_ come from their defaults.
		jdbcTemplate.update("insert into " + MAIN + " (id_, note_) values ('1', 'n')");
		Map<String, Object> row = jdbcTemplate.queryForMap("select name_, amount_, birth_ from " + MAIN);
		assertEquals("C:\\it's", row.get("name_"));
		// Compared as a double, so either driver's numeric type passes.
		assertEquals(0, ((Number) row.get("amount_")).doubleValue() - 1.5);
		// Only the date prefix is checked, since drivers render dates differently.
		assertTrue(String.valueOf(row.get("birth_")).startsWith("2020-01-02"), String.valueOf(row.get("birth_")));

		// 加字段、批量加字段（带索引）
		tableOperator.addColumn(MAIN, column("age_", "int", 5, "3", "Y"));
		DefaultColumn code = column("code_", "varchar", 16, null, "Y");
		code.setIsIndex("Y");
		code.setComment("编;'码");
		// In the batch add, code_ gets its index and flag_ gets a default that fills the existing
		// row.
		tableOperator.addColumnBatch(MAIN, List.of(code, column("flag_", "varchar", 1, "Y", "Y")));
		columns = meta(MAIN, "column");
		assertTrue(columns.keySet().containsAll(Set.of("age_", "code_", "flag_")), columns.toString());
		assertEquals("16,0,编;'码", columns.get("code_"));
		assertEquals("Y", jdbcTemplate.queryForObject("select flag_ from " + MAIN, String.class));
		assertTrue(meta(MAIN, "index").containsKey("idx_ops_main_code_"));

		// 改字段：改名+改类型+建索引；批量：改长度+删索引
		DefaultColumn price = column("price_", "number", 12, "1.5", "Y");
		price.setDecimalLen(3);
		price.setIsIndex("Y");
		price.setIsIndexChange("Y");
		// Old name amount_ becomes price_; length 12 with 3 decimals reads back as 15,3, and
		// isIndexChange with isIndex Y adds idx_ops_main_price_.
		tableOperator.updateColumn(MAIN, "amount_", price);
		DefaultColumn name64 = column("name_", "varchar", 64, "abc", "Y");
		name64.setIsIndex("N");
		name64.setIsFk("N");
		name64.setIsIndexChange("Y");
		name64.setComment("名;'称");
		// Old names pair with new columns by position; for name_, isIndexChange with isIndex N
		// drops its index.
		tableOperator.updateColumnBatch(MAIN, List.of("name_", "flag_"), List.of(name64, column("flag_", "varchar", 2, "Y", "Y")));
		columns = meta(MAIN, "column");
		assertFalse(columns.containsKey("amount_"));
		assertEquals("15,3,", columns.get("price_"));
		assertEquals("64,0,名;'称", columns.get("name_"));
		assertEquals("2,0,", columns.get("flag_"));
		Map<String, String> indexes = meta(MAIN, "index");
		assertTrue(indexes.containsKey("idx_ops_main_price_"));
		assertFalse(indexes.containsKey("idx_ops_main_name_"));

		tableOperator.updateTableComment(MAIN, "新'主表");
		assertEquals("新'主表", meta(MAIN, "table").get(MAIN));

		// 索引操作
		DefaultIndex index = new DefaultIndex();
		index.setTableName(MAIN);
		index.setIndexName("ops_idx_age");
		index.setIndexComment("年龄");
		index.setColumnList(List.of("age_", "flag_"));
		// A named index over two columns; meta lists it once, because its two rows share one map
		// key.
		indexOperator.createIndex(index);
		assertTrue(meta(MAIN, "index").containsKey("ops_idx_age"));
		indexOperator.dropIndex(MAIN, "ops_idx_age");
		assertFalse(meta(MAIN, "index").containsKey("ops_idx_age"));

		// 外键：子表的外键列带索引
		DefaultColumn subId = column("id_", "varchar", 64, null, "N");
		subId.setIsPk("Y");
		DefaultColumn mainId = column("main_id_", "varchar", 64, null, "Y");
		mainId.setIsFk("Y");
		tableOperator.createTable(table(SUB, null, subId, mainId));
		assertTrue(meta(SUB, "index").containsKey("idx_ops_sub_main_id_"));
		// Links SUB.main_id_ to MAIN.id_; the constraint on SUB comes out as fk_ops_sub.
		tableOperator.addForeignKey(MAIN, SUB, "id_", "main_id_");
		assertEquals(Set.of("fk_ops_sub"), meta(SUB, "fk").keySet());
		tableOperator.dropForeignKey(SUB, "fk_ops_sub");
		assertTrue(meta(SUB, "fk").isEmpty());

		// 改主键列名：去掉表的主键，在新列名上建主键
		DefaultColumn key = column("key_", "varchar", 64, null, "N");
		key.setIsPk("Y");
		key.setIsPkChange("Y");
		tableOperator.updateColumn(MAIN, "id_", key);
		assertEquals(Set.of("key_"), meta(MAIN, "pk").keySet());

		tableOperator.dropTable(SUB);
		tableOperator.dropTable(MAIN);
		assertFalse(tableMeta.isTableExist(MAIN));
		// Dropping a table that no longer exists passes without error.
		tableOperator.dropTable(MAIN);
	}

	static DefaultColumn column(String name, String type, int length, String defaultValue, String isNull) {
		// charLen and intLen both take length, so one helper serves text and numeric types, and
		// only number gets 2 decimals; the table name starts as MAIN and table() overwrites it.
		DefaultColumn column = new DefaultColumn(name, name, null);
		column.setTableName(MAIN);
		column.setColumnType(type);
		column.setCharLen(length);
		column.setIntLen(length);
		column.setDecimalLen("number".equals(type) ? 2 : 0);
		column.setDefaultValue(defaultValue);
		column.setIsNull(isNull);
		column.setIsPk("N");
		return column;
	}

	static Table table(String name, String comment, Column... columns) {
		// Each column must be a DefaultColumn; its table name is set to the new table's.
		for (Column column : columns) {
			((DefaultColumn) column).setTableName(name);
		}
		// An anonymous Table that exposes only the name, comment and columns.
		return new Table() {
			public String getName() {
				return name;
			}

			public String getComment() {
				return comment;
			}

			public List<Column> getColumnList() {
				return List.of(columns);
			}
		};
	}

	/** 库的元数据（名称小写）：table 表注释，column 长度,小数位,注释，pk、index、fk 名称 */
	Map<String, String> meta(String table, String kind) {
		// Runs on one connection from the template, so catalog and metadata come from the same
		// session.
		return jdbcTemplate.execute((ConnectionCallback<Map<String, String>>) con -> {
			DatabaseMetaData md = con.getMetaData();
			// Where the database stores identifiers in upper case, the table name is upper-cased
			// for the lookup; the schema is left null.
			String catalog = con.getCatalog(), t = md.storesUpperCaseIdentifiers() ? table.toUpperCase() : table;
			Map<String, String> result = new TreeMap<>();
			try (ResultSet rs = switch (kind) {
			case "table" -> md.getTables(catalog, null, t, null);
			case "column" -> md.getColumns(catalog, null, t, null);
			case "pk" -> md.getPrimaryKeys(catalog, null, t);
			// unique=false and approximate=false list every index, one row per indexed column.
			case "index" -> md.getIndexInfo(catalog, null, t, false, false);
			// Any other kind reads imported keys, the foreign keys declared on this table.
			default -> md.getImportedKeys(catalog, null, t);
			}) {
				while (rs.next()) {
					String remarks = kind.equals("table") || kind.equals("column") ? rs.getString("REMARKS") : null;
					String key = switch (kind) {
					case "table" -> "TABLE_NAME";
					case "column", "pk" -> "COLUMN_NAME";
					case "index" -> "INDEX_NAME";
					default -> "FK_NAME";
					};
					// Keys are lower-cased and sorted by the TreeMap. A column maps to
					// size,decimals,remarks, with null remarks as empty; a table maps to its
					// remarks; pk, index and fk names map to null.
					result.put(rs.getString(key).toLowerCase(), kind.equals("column")
							? rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + "," + (remarks == null ? "" : remarks)
							: remarks);
				}
			}
			return result;
		});
	}
}
