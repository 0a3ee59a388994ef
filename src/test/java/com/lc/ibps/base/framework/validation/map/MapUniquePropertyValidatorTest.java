/*
 * Integration tests for the map-based unique-property validator and its inner-variable variant.
 * They check maps keyed by property name against unique_item through a JdbcTemplate set on the
 * validator. Errors start with the table comment of TABLE, followed by each label and value. The
 * scenarios match the entity validator tests: duplicates, update mode, single-value and combined
 * checks, twelve-item inputs, held values and transactions. On top of those, extra query fields
 * narrow which rows count as clashes. Every validate is paired with processAfterInvoke, through
 * the check helper or explicitly.
 */
package com.lc.ibps.base.framework.validation.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.ValidationErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Map 唯一属性验证，原型 bean mapUniquePropertyValidator 与 MapUniquePropertyInnerVariableValidator，
 * 对 unique_item 表（r1(C1,N1,A)、r2(C2,N2,B)）。
 */
@SpringBootTest
class MapUniquePropertyValidatorTest {

	private static final Column CODE = new DefaultColumn("code", "code_", "编码");
	private static final Column NAME = new DefaultColumn("name", "name_", "名称");

	/** 调用方的表 */
	private static final Table TABLE = new Table() {
		public String getName() {
			return "unique_item";
		}

		public String getComment() {
			return "唯一测试表";
		}

		public List<Column> getColumnList() {
			return List.of(CODE, NAME);
		}
	};

	@Autowired
	private ApplicationContext context;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private JdbcTemplateProvider jdbcTemplateProvider;
	@Autowired
	private TransactionTemplate transactionTemplate;
	@Autowired
	private IConcurrentCollectionManager defaultConcurrentCollectionManager;

	@BeforeEach
	void setUp() {
		jdbcTemplate.execute("create table if not exists unique_item (id_ varchar(64) primary key, code_ varchar(64),"
				+ " name_ varchar(64), tenant_ varchar(64)) comment '唯一测试表'");
		jdbcTemplate.execute("delete from unique_item");
		jdbcTemplate.update("insert into unique_item values ('r1','C1','N1','A'), ('r2','C2','N2','B')");
	}

	private MapUniquePropertyValidator validator(Column... uniqueProperties) {
		MapUniquePropertyValidator validator = context.getBean(MapUniquePropertyValidator.class);
		validator.setValidation(new MapUniquePropertyValidation(TABLE, "item", "unique.item", uniqueProperties));
		// The validator queries through this template; without it, the check reports an empty data
		// repository.
		validator.setJdbcTemplate(jdbcTemplate);
		return validator;
	}

	/**
	 * Keys match the Column property names, which is how values are read from each map.
	 */
	private static Map<String, Object> map(String id, String code, String name) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", id);
		map.put("code", code);
		map.put("name", name);
		return map;
	}

	/** 验证后释放 */
	@SafeVarargs
	private static ValidationErrors check(IMapValidator<?> validator, Map<String, Object>... maps) {
		try {
			return validator.validate(List.of(maps));
		} finally {
			// Releases held values in finally so later checks are not blocked.
			validator.processAfterInvoke();
		}
	}

	@Test
	void insertNamesTableCommentAndValues() {
		assertFalse(check(validator(CODE), map(null, "X1", "x"), map(null, "X2", "x")).hasError());
		// Exact format: table comment, fixed text, then 'label'='value'.
		assertEquals("唯一测试表中已存在相同的数据：'编码'='C1'", check(validator(CODE), map(null, "C1", "x")).toString());
		// 同一次调用中重复：过滤后的数组未赋回时，下一步遇到 null 而失败
		ValidationErrors errors = check(validator(CODE), map(null, "D1", "x"), map(null, "D1", "y"));
		// A value repeated in one call is reported once per map, with the messages joined by ';'.
		assertEquals("唯一测试表中已存在相同的数据：'编码'='D1';唯一测试表中已存在相同的数据：'编码'='D1'", errors.toString());
	}

	@Test
	void updatePassesOwnRowAndSingleUniqueValueChecksEachProperty() {
		MapUniquePropertyValidator validator = validator(CODE, NAME);
		validator.setUpdate(true);
		validator.setSingleUniqueValue(true);
		// r1 is excluded from its own update check, so keeping C1 passes.
		assertFalse(check(validator, map("r1", "C1", "N1new")).hasError());
		validator = validator(CODE);
		validator.setUpdate(true);
		assertTrue(check(validator, map("r2", "C1", "N2")).hasError());
		validator = validator(CODE, NAME);
		validator.setSingleUniqueValue(true);
		// The single-value check finds N2 alone in r2; the combined pair (NEW,N2) on the next line
		// is absent.
		assertTrue(check(validator, map(null, "NEW", "N2")).toString().contains("'名称'='N2'"));
		assertFalse(check(validator(CODE, NAME), map(null, "NEW", "N2")).hasError());
		// 释放后同一验证器不再按单值验证
		validator.setValidation(new MapUniquePropertyValidation(TABLE, "item", "unique.item", CODE, NAME));
		validator.setJdbcTemplate(jdbcTemplate);
		assertFalse(check(validator, map(null, "NEW", "N2")).hasError());
		// 超过 10 个对象按批查询，同样找到已存在的名称
		validator = validator(CODE, NAME);
		validator.setSingleUniqueValue(true);
		@SuppressWarnings("unchecked")
		Map<String, Object>[] maps = IntStream.range(0, 12).mapToObj(i -> map(null, "B" + i, i == 5 ? "N1" : "BN" + i)).toArray(Map[]::new);
		assertTrue(check(validator, maps).toString().contains("'名称'='N1'"));
		// 多个唯一属性联合：并行逐个查询，执行线程带着验证器的设置
		maps = IntStream.range(0, 12).mapToObj(i -> map(null, i == 5 ? "C1" : "P" + i, i == 5 ? "N1" : "PN" + i)).toArray(Map[]::new);
		assertTrue(check(validator(CODE, NAME), maps).toString().contains("'编码'='C1'"));
	}

	@Test
	void heldValueGivesConcurrencyErrorUntilReleasedAndInTransactionUntilCompletion() {
		MapUniquePropertyValidator holder = validator(CODE);
		assertFalse(holder.validate(List.of(map(null, "H1", "x"))).hasError());
		// H1 is still held by the holder, which has not released it.
		assertTrue(check(validator(CODE), map(null, "H1", "y")).hasError());
		holder.processAfterInvoke();
		assertFalse(check(validator(CODE), map(null, "H1", "y")).hasError());
		// 释放一个验证器不放开另一个验证器仍持有的值
		MapUniquePropertyValidator first = validator(CODE), second = validator(CODE);
		assertFalse(first.validate(List.of(map(null, "H3", "x"))).hasError());
		assertFalse(second.validate(List.of(map(null, "H4", "x"))).hasError());
		first.processAfterInvoke();
		// H4 remains held by the second validator.
		assertTrue(check(validator(CODE), map(null, "H4", "y")).hasError());
		second.processAfterInvoke();

		transactionTemplate.executeWithoutResult(status -> {
			assertFalse(check(validator(CODE), map(null, "H2", "x")).hasError());
			// Inside the transaction the first check's release does not free H2.
			assertTrue(check(validator(CODE), map(null, "H2", "y")).hasError());
		});
		assertFalse(check(validator(CODE), map(null, "H2", "y")).hasError());
	}

	@Test
	void filterPropertiesNarrowTheCheckInCountAndBatchPaths() {
		// Only rows with tenant_ = 'A' count as clashes.
		List<QueryField> filter = List.of(new DefaultQueryField("tenant_", "tenant_", QueryOP.EQUAL, "A", "A"));
		List<Map<String, Object>> maps = new ArrayList<>(List.of(map(null, "C1", "x"), map(null, "C2", "x")));
		// The first pass checks two maps; the second checks twelve after ten more are added at the
		// end of the loop body.
		for (int batch = 0; batch < 2; batch++) {
			MapUniquePropertyValidator validator = context.getBean(MapUniquePropertyValidator.class);
			validator.setValidation(new MapUniquePropertyValidation(TABLE, "item", "unique.item", List.of(CODE), filter));
			validator.setJdbcTemplate(jdbcTemplate);
			@SuppressWarnings("unchecked")
			String errors = check(validator, maps.toArray(new Map[0])).toString();
			// C2 只在租户 B
			assertEquals("唯一测试表中已存在相同的数据：'编码'='C1'", errors, maps.size() + " maps");
			// 超过 10 个走批量查询
			for (int i = 0; i < 10; i++) {
				// The maps added here are new codes, so the expected error stays the same.
				maps.add(map(null, "B" + i, "x"));
			}
		}
	}

	@Test
	void skipAndNoJdbcTemplate() {
		MapUniquePropertyValidator validator = validator(CODE);
		validator.setSkipValidation();
		// Skipping yields null errors.
		assertNull(check(validator, map(null, "C1", "x")));
		validator = validator(CODE);
		validator.setJdbcTemplate(null);
		assertEquals("唯一性验证的数据仓库为空", check(validator, map(null, "C1", "x")).toString());
	}

	@Test
	void innerVariableValidatorIsReleasedFromAnotherThread() throws Exception {
		MapUniquePropertyInnerVariableValidator holder = innerValidator();
		// The value is taken on a pool thread and held until the release below.
		assertFalse(CompletableFuture.supplyAsync(() -> holder.validate(List.of(map(null, "I1", "x")))).get().hasError());
		MapUniquePropertyInnerVariableValidator other = innerValidator();
		assertTrue(other.validate(List.of(map(null, "I1", "y"))).hasError());
		holder.processAfterInvoke();
		assertFalse(check(other, map(null, "I1", "y")).hasError());
	}

	private MapUniquePropertyInnerVariableValidator innerValidator() {
		// Built directly with the manager and provider beans instead of taken from the context.
		MapUniquePropertyInnerVariableValidator validator = new MapUniquePropertyInnerVariableValidator(defaultConcurrentCollectionManager, jdbcTemplateProvider);
		validator.setValidation(new MapUniquePropertyValidation(TABLE, "item", "unique.item", CODE));
		validator.setJdbcTemplate(jdbcTemplate);
		return validator;
	}
}
