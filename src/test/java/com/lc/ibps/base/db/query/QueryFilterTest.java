/*
 * Builds query filters the way the request layer does, from operator codes decoded by DbQueryUtil,
 * and runs them through the DAO from MyBatisDaoImplTest against rows inserted on the spot. The
 * other tests check the pieces: how codes become operator, parameter name and value, and the SQL
 * each QueryOP gives in MyBatis and JDBC form. They also check how a DefaultQueryFilter joins
 * groups, names repeated parameters and strips or rejects special characters in field names. setUp
 * first points AppUtil at this test's context.
 */
package com.lc.ibps.base.db.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.IQueryFilterCreateService;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.base.db.ddd.dao.MyBatisDaoImplTest;
import com.lc.ibps.base.db.ddd.dao.MyBatisDaoImplTest.Demo;
import com.lc.ibps.base.db.ddd.dao.MyBatisDaoImplTest.DemoDao;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.db.util.DbQueryUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 由请求代码建查询条件，生成 SQL 与参数，经映射文件在 MariaDB 上查询。
 */
@SpringBootTest
class QueryFilterTest {

	@Autowired
	private IQueryFilterCreateService queryFilterCreateService;
	@Autowired
	private ApplicationContext context;
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private AutowireCapableBeanFactory beanFactory;

	@BeforeEach
	void setUp() {
		// 测试中有多个上下文：让 AppUtil 指向本测试的上下文
		context.getBean(AppUtil.class).setApplicationContext(context);
	}

	@Test
	void filterFromRequestCodesSelectsRows() {
		MyBatisDaoImplTest.resetTable(jdbcTemplate);
		jdbcTemplate.update("INSERT INTO dao_demo (id_, name_, num_, create_time_) VALUES ('1', 'apple', 1, '2024-01-02 10:00'),"
				+ " ('2', 'banana', 2, '2024-01-02 23:30'), ('3', 'mango', 5, '2024-01-02 12:00'), ('4', 'bean', 0, '2024-01-01 12:00')");
		DefaultQueryFilter filter = (DefaultQueryFilter) queryFilterCreateService.createDefaultFilter();
		// With both ends on the same day, the range covers all of 2024-01-02, keeping rows 1 to 3
		// and dropping row 4.
		add(filter, filter.getFieldLogic(), "create_time_", "DBA", "2024-01-02,2024-01-02");
		// getCompare maps LGT to LESS, so num_ < 3 drops row 3 (num_ 5).
		add(filter, filter.getFieldLogic(), "num_", "LGT", "3");
		DefaultFieldLogic or = new DefaultFieldLogic(FieldRelation.OR);
		add(filter, or, "name_", "SL", "an");
		add(filter, or, "num_", "NIN", "1,7");
		// The OR group joins the top level with AND; rows 1 and 2 each meet one branch, row 1 only
		// through num_ since 'apple' has no 'an'.
		filter.addGroup(or);
		// createBean builds and autowires a fresh DAO instance outside the context's registered
		// beans.
		DemoDao dao = beanFactory.createBean(DemoDao.class);
		assertEquals(List.of("1", "2"), ids(dao.query(filter)));

		// 短整型多值查询取单个值；NOT IN 展开的条件以 AND 连接
		filter = (DefaultQueryFilter) queryFilterCreateService.createDefaultFilter();
		// Of the four rows, only row 3 has num_ 5.
		add(filter, filter.getFieldLogic(), "num_", "SNMV", "5");
		assertEquals(List.of("3"), ids(dao.query(filter)));
		filter = (DefaultQueryFilter) queryFilterCreateService.createDefaultFilter();
		// Expands to name_ != 'apple' AND name_ != 'banana', leaving rows 3 and 4.
		filter.addFilterWithRealValue("name_", "apple,banana", "apple,banana", QueryOP.INSTEAD_NOTIN);
		assertEquals(List.of("3", "4"), ids(dao.query(filter)));

		// 多值条件中的引号、反斜杠按字符串常量转义
		jdbcTemplate.update("INSERT INTO dao_demo (id_, name_) VALUES ('5', ?), ('6', ?)", "it's", "dir\\");
		// The names were stored through parameters, so they hold a literal quote and backslash;
		// both operators inline values into the SQL, so each must escape them to match rows 5 and
		// 6.
		for (QueryOP op : new QueryOP[] { QueryOP.IN, QueryOP.INSTEAD_IN }) {
			filter = (DefaultQueryFilter) queryFilterCreateService.createDefaultFilter();
			filter.addFilterWithRealValue("name_", List.of("it's", "dir\\"), null, op);
			// op.name() labels which operator failed.
			assertEquals(List.of("5", "6"), ids(dao.query(filter)), op.name());
		}
	}

	private static List<String> ids(List<?> rows) {
		// Rows come back untyped from the DAO; each is cast to Demo.
		return rows.stream().map(r -> ((Demo) r).getId()).collect(Collectors.toList());
	}

	/** 程序的请求层按代码建条件的方式。 */
	private static void add(DefaultQueryFilter filter, FieldLogic logic, String field, String code, String value) {
		// The parameter name comes from the code-adjusted field name, and the value and real value
		// are both decoded from the same request string.
		logic.getWhereClauses().add(new DefaultQueryField(field, filter.createParam(DbQueryUtil.getField(code, field)),
				DbQueryUtil.getCompare(code), DbQueryUtil.getObjValue(code, value), DbQueryUtil.getRealObjValue(code, value, null)));
	}

	@Test
	void requestCodesGiveOperatorFieldAndValue() {
		// Unknown codes fall back to EQUAL.
		assertEquals(QueryOP.LIKE, DbQueryUtil.getCompare("SL"));
		assertEquals(QueryOP.BETWEEN, DbQueryUtil.getCompare("DBA"));
		assertEquals(QueryOP.LESS, DbQueryUtil.getCompare("LGT"));
		assertEquals(QueryOP.EQUAL, DbQueryUtil.getCompare("unknown"));

		// NLS adds a begin_ prefix and drops the table alias, DG adds an end_ prefix, and SMV adds
		// a suffix of five digits.
		assertEquals("begin_num_", DbQueryUtil.getField("NLS", "t.num_"));
		assertEquals("end_num_", DbQueryUtil.getField("DG", "num_"));
		assertTrue(DbQueryUtil.getField("SMV", "name_").matches("name__\\d{5}"));

		// LG yields a Long; NIN parses a comma list into integers, skipping 'x'; SL wraps in % on
		// both sides, SLL only on the left; ISN gives null.
		assertEquals(5L, DbQueryUtil.getObjValue("LG", "5"));
		assertEquals(List.of(1, 3), DbQueryUtil.getObjValue("NIN", "1,x,3"));
		assertEquals("%a%", DbQueryUtil.getObjValue("SL", "a"));
		assertEquals("%a", DbQueryUtil.getObjValue("SLL", "a"));
		assertNull(DbQueryUtil.getObjValue("ISN", "a"));
		// 日期：区间两端相同则覆盖整天
		assertEquals(List.of("2024-01-02 00:00:00", "2024-01-02 23:59:59"), dates(DbQueryUtil.getObjValue("DBA", "2024-01-02,2024-01-02")));
		// Different ends stay at midnight on both sides, while the equal ends just above stretch
		// the upper bound to 23:59:59.
		assertEquals(List.of("2024-01-02 00:00:00", "2024-01-05 00:00:00"), dates(DbQueryUtil.getObjValue("DNBA", "2024-01-02,2024-01-05")));
		// A third argument gives the pattern: 03/02/2024 read as dd/MM/yyyy is 3 February.
		assertEquals(List.of("2024-02-03 00:00:00"), dates(List.of(DbQueryUtil.getObjValue("D", "03/02/2024", "dd/MM/yyyy"))));
		// The trailing true moves a single date to the end of its day.
		assertEquals(List.of("2024-01-02 23:59:59"), dates(List.of(DbQueryUtil.getObjValue("DL", "2024-01-02", null, true))));
	}

	private static List<String> dates(Object value) {
		// Formats each Date so expectations compare as text; the value must be a List of Date.
		return ((List<?>) value).stream().map(d -> DateFormatUtil.format((Date) d, "yyyy-MM-dd HH:mm:ss")).collect(Collectors.toList());
	}

	@Test
	void everyOperatorGivesItsSql() {
		// With values 1 and 2, comparison operators bind #{p}, while IN, NOTIN, the INSTEAD_
		// expansions and the BETWEEN forms inline quoted values; trailing and double spaces are
		// part of the expected text.
		String[][] expected = { { "EQUAL", "f = #{p}" }, { "NOT_EQUAL", "f != #{p}" }, { "LESS", "f < #{p}" },
				{ "LESS_EQUAL", "f <= #{p}" }, { "GREAT", "f > #{p}" }, { "GREAT_EQUAL", "f >= #{p}" },
				{ "LIKE", "f like #{p}" }, { "LEFT_LIKE", "f like #{p}" }, { "RIGHT_LIKE", "f like #{p}" },
				{ "NOTLIKE", "f not like #{p}" }, { "NOT_LEFT_LIKE", "f not like #{p}" }, { "NOT_RIGHT_LIKE", "f not like #{p}" },
				{ "IS_NULL", "f is null " }, { "NOTNULL", "f is not null " }, { "IS_EMPTY", "f = '' " }, { "NOTEMPTY", "f != '' " },
				{ "IN", "f in ('1','2')" }, { "NOTIN", "f not in ('1','2')" },
				{ "INSTEAD_IN", "( f = '1' OR f = '2' )" }, { "INSTEAD_NOTIN", "( f != '1' AND f != '2' )" },
				{ "BETWEEN", "f between '1' and '2' " }, { "NOTBETWEEN", "f not  between '1' and '2' " } };
		// Ties the table to the enum, so a new QueryOP fails this test until it is listed here.
		assertEquals(QueryOP.values().length, expected.length);
		for (String[] e : expected) {
			DefaultQueryField field = new DefaultQueryField("f", "p", QueryOP.valueOf(e[0]), List.of(1, 2), null);
			assertEquals(e[1], field.getSql(), e[0]);
			// The JDBC form is the same text with #{p} turned into ?.
			assertEquals(e[1].replace("#{p}", "?"), field.getJdbcSql(), e[0]);
		}
		// A comma-separated string is split the same way as a list.
		assertEquals("f in ('a','b')", new DefaultQueryField("f", "p", QueryOP.IN, "a,b", null).getSql());
		// A null operator gives =.
		assertEquals("f = ?", new DefaultQueryField("f", "t.p", null, 1, 1).getJdbcSql());
		// With dialect postgres and type N, the placeholder is wrapped in to_number with a format
		// mask.
		assertEquals("f < to_number(#{p},'99.9')",
				new DefaultQueryField("f", "p", QueryOP.LESS, "12.5", null, "postgres", "N").getSql());
	}

	@Test
	void filterGroupsParamsAndSpecialCharacters() {
		DefaultQueryFilter filter = new DefaultQueryFilter();
		// A filter built directly has no conditions.
		assertFalse(filter.hasFilter());
		filter.addFilterWithRealValue("name_", "a", "a", QueryOP.EQUAL);
		// The same field again gets a generated parameter name, so the first value is not
		// overwritten.
		filter.addFilterWithRealValue("name_", "b", "b", QueryOP.EQUAL);
		// IS_NULL adds no parameter; the map below holds only four entries.
		filter.addFilter("num_", QueryOP.IS_NULL);
		DefaultFieldLogic or = new DefaultFieldLogic(FieldRelation.OR);
		// Parameter t.n1 appears as #{n1}, so the part before the dot is dropped.
		or.getWhereClauses().add(new DefaultQueryField("num_", "t.n1", QueryOP.GREAT, 1, 1));
		or.getWhereClauses().add(new DefaultQueryField("num_", "n2", QueryOP.LESS, 0, 0));
		filter.addGroup(or);
		// An empty group adds nothing to the SQL.
		filter.addGroup(new DefaultFieldLogic());
		// Replaces n2's value 0 with -1.
		filter.addParamsFilter("n2", -1);
		assertTrue(filter.hasFilter());
		// Relies on getParams keeping insertion order: the second key belongs to the second name_
		// condition.
		String second = (String) filter.getParams().keySet().toArray()[1];
		assertTrue(second.matches("name__query_\\d{5}"), second);
		// Top-level conditions join with AND; the IS_NULL text brings its own trailing space,
		// hence the double space.
		assertEquals("(name_ = #{name_} AND name_ = #{" + second + "} AND num_ is null  AND (num_ > #{n1} OR num_ < #{n2}))",
				filter.getFieldLogic().getSql());
		assertEquals(Map.of("name_", "a", second, "b", "n1", 1, "n2", -1), filter.getParams());
		// 不同前缀的同名字段各有参数
		DefaultQueryFilter join = new DefaultQueryFilter();
		join.addFilterWithRealValue("a.name_", "x", "x", QueryOP.EQUAL);
		join.addFilterWithRealValue("b.name_", "y", "y", QueryOP.EQUAL);
		// Both fields end in name_, yet each keeps its own parameter.
		assertEquals(2, join.getParams().size());

		// 字段名中的特殊字符被去掉；expression.special.exception=true 时拒绝
		assertEquals("name_ = #{p}", new DefaultQueryField("na'me_ ", "p", QueryOP.EQUAL, "a", "a").getSql());
		// The quote and the trailing space are removed from the field name, for both bound and
		// inlined operators.
		assertEquals("( name_ = 'a' OR name_ = 'b' )", new DefaultQueryField("na'me_", "p", QueryOP.INSTEAD_IN, "a,b", null).getSql());
		// 值的过滤与转义不改动已拼好的 IN 条件
		System.setProperty("special.value.enable", "true");
		// These switches leave an already inlined IN condition as it is; finally clears them so
		// later tests see the defaults.
		System.setProperty("escape.enable", "true");
		try {
			assertEquals("f in ('a','b')", new DefaultQueryField("f", "p", QueryOP.IN, "a,b", null).getSql());
		} finally {
			System.clearProperty("special.value.enable");
			System.clearProperty("escape.enable");
		}
		System.setProperty("expression.special.exception", "true");
		try {
			// With the switch on, a field name with spaces and = is refused instead of stripped,
			// while a plain name still passes.
			assertThrows(BaseException.class, () -> new DefaultQueryField("name_ or 1=1", "p", QueryOP.EQUAL, "a", "a").getSql());
			assertEquals("name_ = #{p}", new DefaultQueryField("name_", "p", QueryOP.EQUAL, "a", "a").getSql());
		} finally {
			System.clearProperty("expression.special.exception");
		}
	}
}
