/*
 * Drives a MyBatisDaoImpl subclass against table dao_demo, checking single and batch create,
 * update and delete, and rollback of batches inside a caller's transaction. It also checks
 * unique-name validation before writes. Each test recreates and empties the table and builds a
 * fresh autowired DAO, and assertions read rows back through a plain JdbcTemplate. The nested
 * DemoDao also serves as the repository that the unique validator queries.
 */
package com.lc.ibps.base.db.ddd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 测试 DAO（MyBatisDaoImpl 子类，映射文件经 conf/ibps-mapping-all.xml 的路径找到）读写 dao_demo。
 */
@SpringBootTest
public class MyBatisDaoImplTest {

	@Autowired
	private ApplicationContext context;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private AutowireCapableBeanFactory beanFactory;
	@Autowired
	private ITenantContext tenantContext;
	@Autowired
	private TransactionTemplate transactionTemplate;

	/**
	 * Rebuilt before each test so validator settings and injected fields do not carry over between
	 * tests.
	 */
	private DemoDao dao;

	/** 建表并清空（QueryFilterTest 也用）。 */
	public static void resetTable(JdbcTemplate jdbcTemplate) {
		// name_ holds at most 16 characters, which the rollback test overflows on purpose.
		jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS dao_demo (id_ varchar(64) PRIMARY KEY, name_ varchar(16), num_ int,"
				+ " create_time_ datetime, update_time_ datetime, tenant_id_ varchar(64))");
		jdbcTemplate.execute("DELETE FROM dao_demo");
	}

	@BeforeEach
	void setUp() {
		// 测试中有多个上下文：让 AppUtil 指向本测试的上下文
		context.getBean(AppUtil.class).setApplicationContext(context);
		resetTable(jdbcTemplate);
		// createBean autowires a new instance that is not registered in the context, so each test
		// gets its own DAO.
		dao = beanFactory.createBean(DemoDao.class);
	}

	@Test
	void createUpdateDelete() {
		// 登录层提供的当前用户；租户由请求层交给租户上下文
		ReflectionTestUtils.setField(dao, "currentContext", new CurrentContext() {
			// The DAO reads the current user through this field; the anonymous replacement set by
			// reflection fixes the user as u1.
			public String getCurrentUserId() { return "u1"; }
			public String getCurrentUserIp() { return "127.0.0.1"; }
		});
		Demo a = new Demo("a", 1);
		// The tenant is set only around create and cleared in the finally, so no tenant carries
		// over to later calls on this thread.
		tenantContext.setCurrentTenantId("dao-tenant");
		try {
			dao.create(a);
		} finally {
			tenantContext.setCurrentTenantId(null);
		}
		Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM dao_demo WHERE id_ = ?", a.getId());
		// The DAO filled in the tenant and both timestamps, none of which Demo itself holds.
		assertEquals("dao-tenant", row.get("tenant_id_"));
		assertNotNull(row.get("create_time_"));
		assertNotNull(row.get("update_time_"));

		a.setName("a2");
		dao.update(a);
		assertEquals("a2", name(a));
		Demo b = new Demo("b", 2);
		Demo c = new Demo("c", 3);
		dao.createMybatisBatch(List.of(b, c));
		b.setName("b2");
		dao.updateMybatisBatch(List.of(b, c));
		assertEquals("b2", name(b));
		// Deleting a leaves b and c.
		dao.delete(a.getId());
		assertEquals(2, count());
		dao.deleteByIds(b.getId(), c.getId());
		assertEquals(0, count());
	}

	/** 批量会话加入调用方的事务：一行失败，整批不写。 */
	@Test
	void failingRowRollsBatchBack() {
		Demo a = new Demo("a", 1);
		Demo b = new Demo("b", 2);
		dao.createMybatisBatch(List.of(a, b));
		Demo c = new Demo("c", 3);
		// c reuses a's id, so its insert breaks the primary key after d in the same batch.
		c.setId(a.getId());
		assertThrows(BaseException.class, () -> inTransaction(() -> dao.createMybatisBatch(List.of(new Demo("d", 4), c))));
		// Still two rows, because d was rolled back together with the failing row.
		assertEquals(2, count());
		a.setName("a2");
		// The name has 19 characters and overflows varchar(16), so the batch fails and a's rename
		// is rolled back too.
		b.setName("name-longer-than-16");
		assertThrows(BaseException.class, () -> inTransaction(() -> dao.updateMybatisBatch(List.of(a, b))));
		assertEquals("a", name(a));
	}

	@Test
	void duplicateStopsTheWrite() {
		Demo a = new Demo("a", 1);
		Demo b = new Demo("b", 2);
		dao.create(a);
		unique().create(b);
		// The name "a" already exists, and the thrown BaseException wraps a
		// NotRequiredI18nException.
		BaseException e = assertThrows(BaseException.class, () -> unique().create(new Demo("a", 3)));
		assertInstanceOf(NotRequiredI18nException.class, e.getCause());
		b.setName("a");
		// Renaming b to an existing name is rejected in the same way.
		e = assertThrows(BaseException.class, () -> unique().update(b));
		assertInstanceOf(NotRequiredI18nException.class, e.getCause());
		// Neither rejected write reached the table.
		assertEquals(2, count());
		assertEquals("b", name(b));
	}

	/** 本次写入按名称唯一验证（验证器的设置在写入后清除）。 */
	private DemoDao unique() {
		UniquePropertyValidator validator = dao.getUniquePropertyValidator();
		// Checks the Demo property name against column name_.
		validator.setValidation(new UniquePropertyValidation(Demo.class, new DefaultColumn("name", "name_", "名称")));
		// The DAO itself answers the validator's get and query calls.
		validator.setRepository(dao);
		return dao;
	}

	private void inTransaction(Runnable write) {
		// A runtime exception from the write passes out of the template, which rolls the
		// transaction back.
		transactionTemplate.executeWithoutResult(status -> write.run());
	}

	private String name(Demo demo) {
		return jdbcTemplate.queryForObject("SELECT name_ FROM dao_demo WHERE id_ = ?", String.class, demo.getId());
	}

	private int count() {
		return jdbcTemplate.queryForObject("SELECT count(*) FROM dao_demo", Integer.class);
	}

	/** 测试用 PO。 */
	@Getter
	@Setter
	@NoArgsConstructor
	public static class Demo extends AbstractPo<String> {
		/**
		 * Left null by the constructor; the tests read it after create, when it holds the stored
		 * row's key.
		 */
		private String id;
		private String name;
		private Integer num;

		public Demo(String name, Integer num) {
			this.name = name;
			this.num = num;
		}
	}

	/** 测试用 DAO，兼作唯一验证所需的仓库。 */
	public static class DemoDao extends MyBatisDaoImpl<String, Demo> implements IRepository {
		@Override
		public String getNamespace() {
			// Prefix of this DAO's mapper statements, for example dao.demo.get.
			return "dao.demo";
		}

		/**
		 * Nothing is cached here, so both skip-cache calls do nothing.
		 */
		@Override
		public void setSkipCache() {
		}

		@Override
		public void removeSkipCache() {
		}

		@Override
		public Object get(String id) {
			return sqlSessionTemplate().selectOne("dao.demo.get", id);
		}

		@Override
		public List<?> query(QueryFilter queryFilter) {
			Map<String, Object> params = queryFilter.getParams();
			// The mapper receives the filter's parameters plus the rendered condition under the
			// key whereSql.
			params.put("whereSql", queryFilter.getFieldLogic().getSql());
			return sqlSessionTemplate().selectList("dao.demo.query", params);
		}
	}
}
