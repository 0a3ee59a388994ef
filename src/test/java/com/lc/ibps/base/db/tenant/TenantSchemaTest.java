package com.lc.ibps.base.db.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.db.tenant.exception.TenantSchemaUncrateException;
import com.lc.ibps.base.db.tenant.spi.impl.DefaultSpiTenantService;
import com.lc.ibps.base.db.tenant.utils.TenantQueryUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDdlUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaDmlUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil.TenantSchemaUtil;
import com.lc.ibps.base.db.util.TenantSqlScriptUtil;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * J12：租户模式下 SQL 改写到租户的 schema（MariaDB 中的第二个数据库 ibps_t7_a）。
 */
@SpringBootTest(properties = "db.tenant.enabled=true")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TenantSchemaTest {

	private static final String PLATFORM = "ibps-platform-provider";
	private static final String OAUTH = "ibps-oauthserver-provider";

	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private JdbcTemplateProvider jdbcTemplateProvider;
	@Autowired
	private ITableOperator tableOperator;
	@Autowired
	private ITableMeta tableMeta;
	@Autowired
	private ITenantContext tenantContext;

	/** t7a 已创建；t7b 的 oauth 空间未创建；t7c 无空间；t7d 未审核通过 */
	@BeforeAll
	void createTenants() {
		// 租户模式启动不初始化：库是新的时按主代码的 DDL 建表（已有的表跳过）
		new ResourceDatabasePopulator(true, false, "UTF-8", new ClassPathResource("sql/create/mysql/ddl/ibps_base_db.sql"))
				.execute(jdbcTemplate.getDataSource());
		dropAll();
		jdbcTemplate.execute("create database ibps_t7_a");
		jdbcTemplate.execute("create table ibps_t7_a.t7_item (id_ varchar(64))");
		jdbcTemplate.execute("create table t7_item (id_ varchar(64))");
		for (String tenant : new String[] { "t7a,passed", "t7b,passed", "t7c,passed", "t7d,draft" }) {
			String[] t = tenant.split(",");
			jdbcTemplate.update("insert into ibps_saas_tenant (id_, name_, status_, create_time_) values (?, ?, ?, now())", t[0], t[0], t[1]);
		}
		String insertSchema = "insert into ibps_saas_tenant_schema (id_, tenant_id_, provider_id_, schema_, ds_alias_, schema_status_) values (?, ?, ?, ?, ?, ?)";
		jdbcTemplate.update(insertSchema, "t7a1", "t7a", PLATFORM, "ibps_t7_a", "dataSourceDefault", "CREATED");
		jdbcTemplate.update(insertSchema, "t7a2", "t7a", OAUTH, "ibps_t7_a", "dataSourceDefault", "CREATED");
		jdbcTemplate.update(insertSchema, "t7b1", "t7b", PLATFORM, "ibps_t7_b", "", "CREATED");
		jdbcTemplate.update(insertSchema, "t7b2", "t7b", OAUTH, "ibps_t7_b", "", "CREATING");
		jdbcTemplate.update(insertSchema, "t7d1", "t7d", PLATFORM, "ibps_t7_d", "", "CREATED");
	}

	@AfterAll
	void dropAll() {
		jdbcTemplate.update("delete from ibps_saas_tenant_schema where id_ like 't7%'");
		jdbcTemplate.update("delete from ibps_saas_tenant where id_ like 't7%'");
		jdbcTemplate.execute("drop database if exists ibps_t7_a");
		jdbcTemplate.execute("drop table if exists t7_item");
	}

	@AfterEach
	void clearTenant() {
		tenantContext.setCurrentTenantId(null);
		TenantContext.clearIgnore();
	}

	@Test
	void currentTenantSqlRunsInTenantSchema() throws Exception {
		tenantContext.setCurrentTenantId("t7a");
		assertEquals("dataSourceDefault", TenantContext.getTenantDsAlias());
		jdbcTemplateProvider.executeSqlInTranscation("insert into t7_item (id_) values (?)", List.<Object[]> of(new Object[] { "x" }));
		assertEquals(1L, jdbcTemplateProvider.queryForMap("select count(1) c from t7_item").get("c"));
		tableOperator.updateTableComment("t7_item", "t7 tenant");
		DefaultColumn column = new DefaultColumn("name", "name_", null);
		column.setColumnType("varchar");
		column.setCharLen(20);
		column.setIsNull("Y");
		tableOperator.addColumnBatch("t7_item", List.of(column));

		String tableSql = "select concat(table_comment, '/', (select count(1) from information_schema.columns c where c.table_schema = t.table_schema and c.table_name = t.table_name)) from information_schema.tables t where table_schema = ? and table_name = 't7_item'";
		assertEquals("t7 tenant/2", jdbcTemplate.queryForObject(tableSql, String.class, "ibps_t7_a"));
		assertEquals("/1", jdbcTemplate.queryForObject(tableSql, String.class, "ibps"));
		assertEquals(0L, jdbcTemplate.queryForObject("select count(1) from ibps.t7_item", Long.class));

		// 忽略租户：回到默认 schema
		TenantContext.ignore();
		assertNull(TenantContext.getCurrentTenantId());
		assertEquals(0L, jdbcTemplateProvider.queryForMap("select count(1) c from t7_item").get("c"));
	}

	@Test
	void tableWithIndexIsCreatedAndDroppedInTenantSchema() throws Exception {
		tenantContext.setCurrentTenantId("t7a");
		DefaultColumn code = new DefaultColumn("code", "code_", null);
		code.setTableName("t7_indexed");
		code.setColumnType("varchar");
		code.setCharLen(20);
		code.setIsNull("Y");
		code.setIsIndex("Y");
		tableOperator.createTable(new Table() {
			public String getName() {
				return "t7_indexed";
			}

			public String getComment() {
				return null;
			}

			public List<Column> getColumnList() {
				return List.of(code);
			}
		});
		String indexSql = "select count(1) from information_schema.statistics where table_schema = 'ibps_t7_a' and index_name = 'idx_t7_indexed_code_'";
		assertEquals(1, jdbcTemplate.queryForObject(indexSql, Integer.class));
		assertTrue(tableMeta.isTableExist("t7_indexed"));
		// 需要本地时看当前库
		BaseTableMeta.setNeedLocal("Y");
		try {
			assertFalse(tableMeta.isTableExist("t7_indexed"));
		} finally {
			BaseTableMeta.removeNeedLocal();
		}
		tableOperator.dropTable("t7_indexed");
		assertFalse(tableMeta.isTableExist("t7_indexed"));
		assertEquals(0, jdbcTemplate.queryForObject(indexSql, Integer.class));
	}

	@Test
	void tenantSpaceMustBeCreated() {
		assertEquals("t7a", TenantQueryUtil.get("t7a").get("id"));
		BaseException notCreated = assertThrows(BaseException.class, () -> TenantQueryUtil.get("t7b"));
		assertEquals(StateEnum.ERROR_SAAS_TENANT_SPACE_NOT_CREATED.getCode(), notCreated.getState());
		assertThrows(TenantSchemaUncrateException.class, () -> TenantQueryUtil.get("t7c"));
		assertNull(TenantQueryUtil.get("t7none"));
		assertNull(TenantQueryUtil.get("-999"));
	}

	@Test
	void tenantServiceByClassName() {
		assertInstanceOf(DefaultSpiTenantService.class, TenantUtil.SpiTenantUtil.loadByClassName("no.such.TenantService"));
		assertEquals("ibps_t7_a", TenantSchemaUtil.getSchemaNameByClassName("t7a", "no.such.TenantService"));
		assertEquals("dataSourceDefault", TenantSchemaUtil.getRealDsAlias("t7a", OAUTH));
		assertEquals("", TenantSchemaUtil.getRealDsAlias("", PLATFORM));
		// 不忽略没有租户的调用时报错
		System.setProperty("db.tenant.no-tenant.ignore", "false");
		try {
			assertThrows(BaseException.class, () -> TenantSchemaUtil.getRealDsAlias("", PLATFORM));
		} finally {
			System.clearProperty("db.tenant.no-tenant.ignore");
		}
		String sql = "create table t7_x (id_ int)";
		assertEquals("create table t7_x (id_ int)", TenantSchemaDdlUtil.getSchemaDdlSqlByTenantIdClassName(" ", PLATFORM, sql, false));
		BaseException noTenant = assertThrows(BaseException.class, () -> TenantSchemaDdlUtil.getSchemaDdlSqlByTenantIdClassName(" ", PLATFORM, sql, true));
		assertEquals(StateEnum.ERROR_TENANT_NO.getCode(), noTenant.getState());
		assertEquals("CREATE TABLE ibps_t7_a.t7_x (id_ int)", TenantSchemaDdlUtil.getSchemaDdlSqlByTenantIdClassName("t7a", PLATFORM, sql));
		assertEquals("select 1 FROM s7.t7_x", TenantSchemaDmlUtil.getSchemaDmlSqlByTenantNameClassName("s7", "select 1 from t7_x"));
	}

	@Test
	void sqlScriptForms() {
		assertEquals("select a from b", TenantSqlScriptUtil.formatSchemaForDML("select a from b", " "));
		assertEquals("select a FROM s.b b INNER JOIN s.c LEFT JOIN s.d RIGHT JOIN s.e FULL OUTER JOIN s.f where x in (select 1 FROM s.g)",
				TenantSqlScriptUtil.formatSchemaForDML("select a from b b inner join c left join d right join e full outer join f where x in (select 1 from g)", "s"));
		assertEquals("select * FROM (select 1 FROM s.b) t", TenantSqlScriptUtil.formatSchemaForDML("select * from (select 1 from b) t", "s"));
		assertEquals("INSERT INTO s.b (a) values (1);UPDATE s.b set a = 2", TenantSqlScriptUtil.formatSchemaForDML("insert into b (a) values (1);update b set a = 2", "s"));
		assertEquals("CREATE TABLE s.b (a int);ALTER TABLE s.b add c int;DROP TABLE s.b;INSERT INTO s.b select * FROM s.c",
				TenantSqlScriptUtil.formatSchemaForDDL("create table b (a int);alter table b add c int;drop table b;insert into b select * from c", "s"));
		assertEquals("CREATE INDEX idx_b ON s.b (a);\nCREATE UNIQUE INDEX uk_b ON s.b (a);\nuse s",
				TenantSqlScriptUtil.formatSchemaForDDL("create index idx_b on b (a);\ncreate unique index uk_b on b (a);\nuse {{schemaName}}", "s"));
		assertEquals("DROP TABLE IF EXISTS s1.bar_x", TenantSqlScriptUtil.formatSchemaForDDL("drop table if exists bar_x", "s1"));
		assertEquals("CREATE TABLE IF NOT EXISTS s.b (a int)", TenantSqlScriptUtil.formatSchemaForDDL("create table if not exists b (a int)", "s"));
		// 以关键字结尾的列名、行锁、ON DUPLICATE KEY UPDATE 后面不是表名
		assertEquals("select valid_from FROM s.b where last_update > 1 for update nowait",
				TenantSqlScriptUtil.formatSchemaForDML("select valid_from from b where last_update > 1 for update nowait", "s"));
		assertEquals("INSERT INTO s.b (a) values (1) on duplicate key update a = 2",
				TenantSqlScriptUtil.formatSchemaForDML("insert into b (a) values (1) on duplicate key update a = 2", "s"));
	}

	@Test
	void findAllPassedVariants() {
		assertEquals("t7a,t7b,t7c", t7Ids(TenantQueryUtil.findAllPassed()));
		assertEquals("t7a,t7b", t7Ids(TenantQueryUtil.findAllPassed(PLATFORM)));
		assertEquals("t7a", t7Ids(TenantQueryUtil.findAllPassed(OAUTH)));
		assertEquals("t7a,t7b", t7Ids(TenantQueryUtil.findAllPassed(" ")));
		assertEquals("t7a,t7b", t7Ids(TenantQueryUtil.findAllPassed4Bpm()));
	}

	@SuppressWarnings("rawtypes")
	private static String t7Ids(List<Map> tenants) {
		return tenants.stream().map(t -> String.valueOf(t.get("id"))).filter(id -> id.startsWith("t7")).sorted().collect(Collectors.joining(","));
	}
}
