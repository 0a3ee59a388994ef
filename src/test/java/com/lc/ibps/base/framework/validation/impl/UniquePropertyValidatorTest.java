/*
 * Integration tests for the entity unique-property validator, taken new from the Spring context
 * for each check, and for the inner-variable variant built by hand. Both run against a unique_item
 * table that is reset to two rows before each test. The validators read data through the test
 * Repository. It turns the filter's placeholders into named parameters and records which tenant
 * was current when it was called. A value a validator accepts stays held until processAfterInvoke,
 * or inside a transaction until the transaction completes. The check helper pairs every validate
 * with that release.
 */
package com.lc.ibps.base.framework.validation.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.IValidator;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 实体唯一属性验证，原型 bean uniquePropertyValidator 与 UniquePropertyInnerVariableValidator，
 * 数据仓库为 unique_item 表上的测试仓库。
 */
@SpringBootTest
class UniquePropertyValidatorTest {

	/**
	 * Property name, column name and label; the label is what appears in error text.
	 */
	private static final Column CODE = new DefaultColumn("code", "code_", "编码");
	private static final Column NAME = new DefaultColumn("name", "name_", "名称");

	@Autowired
	private ApplicationContext context;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private TransactionTemplate transactionTemplate;
	@Autowired
	private ITenantContext tenantContext;
	@Autowired
	private IConcurrentCollectionManager defaultConcurrentCollectionManager;

	/**
	 * JUnit creates a new test instance per method by default, so each test starts with a fresh
	 * repository and fresh records.
	 */
	private final Repository repository = new Repository();

	/** 被验证的实体 */
	static class Item {
		String id;
		String code;
		String name;

		Item(String id, String code, String name) {
			this.id = id;
			this.code = code;
			this.name = name;
		}
	}

	/** 调用方的数据仓库：按查询过滤器的 SQL 读 unique_item，记下读取时的当前租户 */
	class Repository implements IRepository {
		private final RowMapper<Item> mapper = (rs, i) -> new Item(rs.getString("id_"), rs.getString("code_"), rs.getString("name_"));
		/**
		 * Starts at "-" so a null tenant recorded by get can be told apart from get never having
		 * run.
		 */
		String tenantSeen = "-";
		/**
		 * Synchronized because query can be called from several worker threads at once.
		 */
		final Set<String> queryTenants = Collections.synchronizedSet(new HashSet<>());

		public void setSkipCache() {
		}

		public void removeSkipCache() {
		}

		public Object get(String id) {
			// Records the tenant that was current during the lookup; the tenant-unique test checks
			// it.
			tenantSeen = TenantContext.getCurrentTenantId();
			return jdbcTemplate.query("select * from unique_item where id_ = ?", mapper, id).stream().findFirst().orElse(null);
		}

		public List<?> query(QueryFilter filter) {
			queryTenants.add(String.valueOf(TenantContext.getCurrentTenantId()));
			// Rewrites MyBatis-style placeholders into named parameters, so a fragment like code_
			// = #{code} becomes code_ = :code and binds from the filter's params.
			String where = filter.getFieldLogic().getSql().replaceAll("#\\{(\\w+)\\}", ":$1");
			return new NamedParameterJdbcTemplate(jdbcTemplate).query("select * from unique_item where " + where, filter.getParams(), mapper);
		}
	}

	/** unique_item: r1(C1,N1,A), r2(C2,N2,B) */
	@BeforeEach
	void setUp() {
		// Created only if missing, so the table outlives individual tests; the delete below then
		// resets it to r1 and r2.
		jdbcTemplate.execute("create table if not exists unique_item (id_ varchar(64) primary key, code_ varchar(64),"
				+ " name_ varchar(64), tenant_ varchar(64)) comment '唯一测试表'");
		jdbcTemplate.execute("delete from unique_item");
		jdbcTemplate.update("insert into unique_item values ('r1','C1','N1','A'), ('r2','C2','N2','B')");
	}

	private UniquePropertyValidator validator(Column... uniqueProperties) {
		// Each call returns a new validator, so flags like update mode never carry over from an
		// earlier check.
		UniquePropertyValidator validator = context.getBean(UniquePropertyValidator.class);
		validator.setValidation(new UniquePropertyValidation(Item.class, uniqueProperties));
		validator.setRepository(repository);
		return validator;
	}

	/** 验证后释放 */
	private static ValidationErrors check(IValidator<?> validator, Object... items) {
		try {
			return validator.validate(List.of(items));
		} finally {
			// Releases held values even when validate throws, so a failing assertion cannot block
			// later checks on the same value.
			validator.processAfterInvoke();
		}
	}

	@Test
	void insertRejectsDuplicatesInOneCallAndExistingValues() {
		// Distinct new codes pass.
		assertFalse(check(validator(CODE), new Item(null, "X1", "x"), new Item(null, "X2", "x")).hasError());
		// X3 is not in the table, but it appears twice in one call, which is still an error.
		ValidationErrors errors = check(validator(CODE), new Item(null, "X3", "x"), new Item(null, "X3", "y"));
		assertTrue(errors.toString().contains("数据已存在：'编码'='X3'"), errors.toString());
		// C1 already belongs to r1, so it clashes even for a new id.
		errors = check(validator(CODE), new Item("n1", "C1", "x"));
		assertTrue(errors.toString().contains("'编码'='C1'"), errors.toString());
	}

	@Test
	void updatePassesOwnRowAndSingleUniqueValueChecksEachProperty() {
		UniquePropertyValidator validator = validator(CODE, NAME);
		validator.setUpdate(true);
		validator.setSingleUniqueValue(true);
		// In update mode r1's own row is excluded, so keeping C1 passes; N1new is unused anywhere.
		assertFalse(check(validator, new Item("r1", "C1", "N1new")).hasError());
		validator = validator(CODE);
		validator.setUpdate(true);
		// r2 taking C1 clashes with r1.
		assertTrue(check(validator, new Item("r2", "C1", "N2")).hasError());
		// 名称单独已存在；联合 (NEW,N2) 不存在
		validator = validator(CODE, NAME);
		validator.setSingleUniqueValue(true);
		// In single-value mode each property is checked alone, and N2 alone matches r2.
		assertTrue(check(validator, new Item(null, "NEW", "N2")).toString().contains("'名称'='N2'"));
		assertFalse(check(validator(CODE, NAME), new Item(null, "NEW", "N2")).hasError());
		// 释放后同一验证器不再按单值验证
		validator.setValidation(new UniquePropertyValidation(Item.class, CODE, NAME));
		validator.setRepository(repository);
		assertFalse(check(validator, new Item(null, "NEW", "N2")).hasError());
		// 超过 10 个对象按批查询，同样找到已存在的名称
		validator = validator(CODE, NAME);
		validator.setSingleUniqueValue(true);
		// Twelve items, with item 5 carrying r1's name N1.
		Object[] items = IntStream.range(0, 12).mapToObj(i -> new Item(null, "B" + i, i == 5 ? "N1" : "BN" + i)).toArray();
		assertTrue(check(validator, items).toString().contains("'名称'='N1'"));
	}

	@Test
	void heldValueGivesConcurrencyErrorUntilReleasedAndInTransactionUntilCompletion() {
		UniquePropertyValidator holder = validator(CODE);
		// validate without release leaves H1 held.
		assertFalse(holder.validate(new Item(null, "H1", "x")).hasError());
		// A second validator sees H1 as held and reports it.
		assertTrue(check(validator(CODE), new Item(null, "H1", "y")).toString().contains("'编码'='H1'"));
		holder.processAfterInvoke();
		assertFalse(check(validator(CODE), new Item(null, "H1", "y")).hasError());
		// 释放一个验证器不放开另一个验证器仍持有的值
		UniquePropertyValidator first = validator(CODE), second = validator(CODE);
		assertFalse(first.validate(new Item(null, "H3", "x")).hasError());
		assertFalse(second.validate(new Item(null, "H4", "x")).hasError());
		first.processAfterInvoke();
		// H4 is still held by the second validator after the first releases H3.
		assertTrue(check(validator(CODE), new Item(null, "H4", "y")).hasError());
		second.processAfterInvoke();

		transactionTemplate.executeWithoutResult(status -> {
			// check releases in finally, but inside the transaction H2 stays held, so the next
			// check clashes.
			assertFalse(check(validator(CODE), new Item(null, "H2", "x")).hasError());
			assertTrue(check(validator(CODE), new Item(null, "H2", "y")).hasError());
		});
		// After the transaction completes, H2 is free again.
		assertFalse(check(validator(CODE), new Item(null, "H2", "y")).hasError());
	}

	@Test
	void skipNoRepositoryAndTenantUnique() {
		UniquePropertyValidator validator = validator(CODE);
		validator.setSkipValidation();
		// A skipped validator returns null instead of an errors object.
		assertNull(check(validator, new Item(null, "C1", "x")));

		validator = validator(CODE);
		validator.setRepository(null);
		assertEquals("Function 'repository' is null.", check(validator, new Item(null, "C1", "x")).toString());

		tenantContext.setCurrentTenantId("unique-tenant");
		try {
			check(validator(CODE), new Item(null, "T1", "x"));
			// The ordinary check ran its lookup under the current tenant.
			assertEquals("unique-tenant", repository.tenantSeen);
			validator = validator(CODE);
			validator.setTenantUnique(true);
			assertTrue(check(validator, new Item(null, "C1", "x")).hasError());
			// With tenant-unique on, the lookup ran with the tenant cleared. The next line shows
			// the tenant is restored afterwards.
			assertNull(repository.tenantSeen);
			assertEquals("unique-tenant", TenantContext.getCurrentTenantId());
			// 超过 10 个对象、多个唯一属性：并行逐个查询，执行线程带着验证器的设置与当前租户
			repository.queryTenants.clear();
			// Twelve items, with item 5 equal to r1 on both code and name.
			Object[] items = IntStream.range(0, 12).mapToObj(i -> new Item(null, i == 5 ? "C1" : "P" + i, i == 5 ? "N1" : "PN" + i)).toArray();
			assertTrue(check(validator(CODE, NAME), items).toString().contains("'编码'='C1'"));
			// Every parallel query saw the caller's tenant.
			assertEquals(Set.of("unique-tenant"), repository.queryTenants);
		} finally {
			tenantContext.setCurrentTenantId(null);
		}
	}

	@Test
	void innerVariableValidatorIsReleasedFromAnotherThread() throws Exception {
		UniquePropertyInnerVariableValidator holder = innerValidator();
		// The value is taken on a pool thread and held.
		assertFalse(CompletableFuture.supplyAsync(() -> holder.validate(new Item(null, "I1", "x"))).get().hasError());
		UniquePropertyInnerVariableValidator other = innerValidator();
		// The test thread sees the value held by the other thread.
		assertTrue(other.validate(new Item(null, "I1", "y")).hasError());
		// Releasing from the test thread frees a value taken on another thread.
		holder.processAfterInvoke();
		assertFalse(check(other, new Item(null, "I1", "y")).hasError());
	}

	private UniquePropertyInnerVariableValidator innerValidator() {
		// Built directly with the concurrent collection manager bean instead of taken from the
		// context.
		UniquePropertyInnerVariableValidator validator = new UniquePropertyInnerVariableValidator(defaultConcurrentCollectionManager);
		validator.setValidation(new UniquePropertyValidation(Item.class, CODE));
		validator.setRepository(repository);
		return validator;
	}
}
