/*
 * Integration tests, run with tenant mode switched on against the MariaDB server, that check where
 * SQL issued through the framework lands. Setup runs once per class. It seeds four tenants and
 * their schema rows, a second database ibps_tenant_a, and a tenant_item table of the same name in
 * both that database and the default schema. Each test can then compare row counts and table
 * metadata in the two places. The cleanup method runs before seeding and after all tests. After
 * each test the current tenant and the ignore flag are cleared, so one test's tenant cannot leak
 * into the next. Other tests cover tenant lookup rules, passed-tenant listings and the text
 * rewriting that puts a schema prefix on table names.
 */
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
 * 租户模式下 SQL 改写到租户的 schema（MariaDB 中的第二个数据库 ibps_tenant_a）。
 */
@SpringBootTest(properties = "db.tenant.enabled=true")
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TenantSchemaTest {

	/**
	 * Provider ids stored in provider_id_. A tenant can have one schema row per provider, each
	 * with its own status.
	 */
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

	/** tenant-a 已创建；tenant-b 的 oauth 空间未创建；tenant-c 无空间；tenant-d 未审核通过 */
	@BeforeAll
	void createTenants() {
		// 租户模式启动不初始化：库是新的时按主代码的 DDL 建表（已有的表跳过）
		new ResourceDatabasePopulator(true, false, "UTF-8", new ClassPathResource("sql/create/mysql/ddl/ibps_base_db.sql"))
				.execute(jdbcTemplate.getDataSource());
		// Clears leftovers of an aborted earlier run first, so the create statements below do not
		// fail on an existing database.
		dropAll();
		jdbcTemplate.execute("create database ibps_tenant_a");
		jdbcTemplate.execute("create table ibps_tenant_a.tenant_item (id_ varchar(64))");
		// The same table name in both schemas lets a test tell a rewritten statement from an
		// unrewritten one by row counts.
		jdbcTemplate.execute("create table tenant_item (id_ varchar(64))");
		// Each entry is "id,status". tenant-d stays draft, so it is left out of every
		// passed-tenant listing.
		for (String tenant : new String[] { "tenant-a,passed", "tenant-b,passed", "tenant-c,passed", "tenant-d,draft" }) {
			String[] t = tenant.split(",");
			jdbcTemplate.update("insert into ibps_saas_tenant (id_, name_, status_, create_time_) values (?, ?, ?, now())", t[0], t[0], t[1]);
		}
		String insertSchema = "insert into ibps_saas_tenant_schema (id_, tenant_id_, provider_id_, schema_, ds_alias_, schema_status_) values (?, ?, ?, ?, ?, ?)";
		// tenant-a has CREATED rows for both providers with alias dataSourceDefault. tenant-b has
		// only its platform row CREATED, with its oauth row still CREATING. tenant-c gets no rows.
		// tenant-d has a CREATED row but a draft tenant.
		jdbcTemplate.update(insertSchema, "tenant-a1", "tenant-a", PLATFORM, "ibps_tenant_a", "dataSourceDefault", "CREATED");
		jdbcTemplate.update(insertSchema, "tenant-a2", "tenant-a", OAUTH, "ibps_tenant_a", "dataSourceDefault", "CREATED");
		jdbcTemplate.update(insertSchema, "tenant-b1", "tenant-b", PLATFORM, "ibps_tenant_b", "", "CREATED");
		jdbcTemplate.update(insertSchema, "tenant-b2", "tenant-b", OAUTH, "ibps_tenant_b", "", "CREATING");
		jdbcTemplate.update(insertSchema, "tenant-d1", "tenant-d", PLATFORM, "ibps_tenant_d", "", "CREATED");
	}

	@AfterAll
	void dropAll() {
		// The id prefix limits deletion to the rows this class seeded.
		jdbcTemplate.update("delete from ibps_saas_tenant_schema where id_ like 'tenant-%'");
		jdbcTemplate.update("delete from ibps_saas_tenant where id_ like 'tenant-%'");
		// Dropping the database also removes its tenant_item; the next line removes the
		// default-schema copy.
		jdbcTemplate.execute("drop database if exists ibps_tenant_a");
		jdbcTemplate.execute("drop table if exists tenant_item");
	}

	@AfterEach
	void clearTenant() {
		tenantContext.setCurrentTenantId(null);
		TenantContext.clearIgnore();
	}

	@Test
	void currentTenantSqlRunsInTenantSchema() throws Exception {
		// Setting tenant-a makes the data-source alias resolve from its schema row.
		tenantContext.setCurrentTenantId("tenant-a");
		assertEquals("dataSourceDefault", TenantContext.getTenantDsAlias());
		// One row is inserted through the provider, which rewrites it to
		// ibps_tenant_a.tenant_item. The count on the next line is rewritten the same way, so it
		// reads 1.
		jdbcTemplateProvider.executeSqlInTranscation("insert into tenant_item (id_) values (?)", List.<Object[]> of(new Object[] { "x" }));
		assertEquals(1L, jdbcTemplateProvider.queryForMap("select count(1) c from tenant_item").get("c"));
		// The DDL calls also go to the tenant schema, as the metadata checks below show.
		tableOperator.updateTableComment("tenant_item", "tenant comment");
		DefaultColumn column = new DefaultColumn("name", "name_", null);
		column.setColumnType("varchar");
		column.setCharLen(20);
		column.setIsNull("Y");
		tableOperator.addColumnBatch("tenant_item", List.of(column));

		// Yields "comment/columnCount" for tenant_item in the schema passed as the parameter. The
		// schema is named explicitly, so the result does not depend on rewriting.
		String tableSql = "select concat(table_comment, '/', (select count(1) from information_schema.columns c where c.table_schema = t.table_schema and c.table_name = t.table_name)) from information_schema.tables t where table_schema = ? and table_name = 'tenant_item'";
		// Tenant copy: comment set, and two columns (id_ plus the added name_).
		assertEquals("tenant comment/2", jdbcTemplate.queryForObject(tableSql, String.class, "ibps_tenant_a"));
		// The default copy keeps an empty comment and one column, giving "/1".
		assertEquals("/1", jdbcTemplate.queryForObject(tableSql, String.class, "ibps"));
		// Zero default rows shows the insert never reached the default schema.
		assertEquals(0L, jdbcTemplate.queryForObject("select count(1) from ibps.tenant_item", Long.class));

		// 忽略租户：回到默认 schema
		TenantContext.ignore();
		// While ignoring, the current tenant reads as null even though tenant-a was set.
		assertNull(TenantContext.getCurrentTenantId());
		// The same count now hits the default table, which is empty.
		assertEquals(0L, jdbcTemplateProvider.queryForMap("select count(1) c from tenant_item").get("c"));
	}

	@Test
	void tableWithIndexIsCreatedAndDroppedInTenantSchema() throws Exception {
		tenantContext.setCurrentTenantId("tenant-a");
		DefaultColumn code = new DefaultColumn("code", "code_", null);
		code.setTableName("tenant_indexed");
		code.setColumnType("varchar");
		code.setCharLen(20);
		code.setIsNull("Y");
		// With the index flag set, the created index is named from table and column, giving
		// idx_tenant_indexed_code_.
		code.setIsIndex("Y");
		tableOperator.createTable(new Table() {
			public String getName() {
				return "tenant_indexed";
			}

			public String getComment() {
				return null;
			}

			public List<Column> getColumnList() {
				return List.of(code);
			}
		});
		String indexSql = "select count(1) from information_schema.statistics where table_schema = 'ibps_tenant_a' and index_name = 'idx_tenant_indexed_code_'";
		// The index exists in the tenant schema.
		assertEquals(1, jdbcTemplate.queryForObject(indexSql, Integer.class));
		// The existence check follows the current tenant and so finds the tenant copy.
		assertTrue(tableMeta.isTableExist("tenant_indexed"));
		// 需要本地时看当前库
		BaseTableMeta.setNeedLocal("Y");
		try {
			// With need-local set, the lookup uses the current database, where the table was never
			// created.
			assertFalse(tableMeta.isTableExist("tenant_indexed"));
		} finally {
			// Removed in finally so the flag does not affect later checks.
			BaseTableMeta.removeNeedLocal();
		}
		tableOperator.dropTable("tenant_indexed");
		assertFalse(tableMeta.isTableExist("tenant_indexed"));
		// Dropping the table also removes its index from the tenant schema.
		assertEquals(0, jdbcTemplate.queryForObject(indexSql, Integer.class));
	}

	@Test
	void tenantSpaceMustBeCreated() {
		// A tenant whose schema rows are all CREATED comes back as a map carrying its id.
		assertEquals("tenant-a", TenantQueryUtil.get("tenant-a").get("id"));
		// tenant-b has a schema row that is not CREATED yet, which gives the space-not-created
		// state.
		BaseException notCreated = assertThrows(BaseException.class, () -> TenantQueryUtil.get("tenant-b"));
		assertEquals(StateEnum.ERROR_SAAS_TENANT_SPACE_NOT_CREATED.getCode(), notCreated.getState());
		// tenant-c has no schema rows at all and gets a different exception type.
		assertThrows(TenantSchemaUncrateException.class, () -> TenantQueryUtil.get("tenant-c"));
		// Unknown ids give null rather than an exception.
		assertNull(TenantQueryUtil.get("tenant-none"));
		assertNull(TenantQueryUtil.get("-999"));
	}

	@Test
	void tenantServiceByClassName() {
		// An unloadable class name falls back to the default tenant service.
		assertInstanceOf(DefaultSpiTenantService.class, TenantUtil.SpiTenantUtil.loadByClassName("no.such.TenantService"));
		assertEquals("ibps_tenant_a", TenantSchemaUtil.getSchemaNameByClassName("tenant-a", "no.such.TenantService"));
		// The alias is read from tenant-a's oauth row.
		assertEquals("dataSourceDefault", TenantSchemaUtil.getRealDsAlias("tenant-a", OAUTH));
		// With no tenant and the default setting, an empty alias is returned instead of an error.
		assertEquals("", TenantSchemaUtil.getRealDsAlias("", PLATFORM));
		// 不忽略没有租户的调用时报错
		System.setProperty("db.tenant.no-tenant.ignore", "false");
		try {
			assertThrows(BaseException.class, () -> TenantSchemaUtil.getRealDsAlias("", PLATFORM));
		} finally {
			// Cleared in finally so the stricter setting cannot reach other tests.
			System.clearProperty("db.tenant.no-tenant.ignore");
		}
		String sql = "create table tenant_x (id_ int)";
		// A blank tenant with the flag false returns the SQL unchanged; with the flag true the
		// same call throws ERROR_TENANT_NO.
		assertEquals("create table tenant_x (id_ int)", TenantSchemaDdlUtil.getSchemaDdlSqlByTenantIdClassName(" ", PLATFORM, sql, false));
		BaseException noTenant = assertThrows(BaseException.class, () -> TenantSchemaDdlUtil.getSchemaDdlSqlByTenantIdClassName(" ", PLATFORM, sql, true));
		assertEquals(StateEnum.ERROR_TENANT_NO.getCode(), noTenant.getState());
		// The keyword pair is upper-cased and the table gets tenant-a's schema prefix.
		assertEquals("CREATE TABLE ibps_tenant_a.tenant_x (id_ int)", TenantSchemaDdlUtil.getSchemaDdlSqlByTenantIdClassName("tenant-a", PLATFORM, sql));
		// The tenant name is used directly as the schema prefix, and "from" becomes "FROM".
		assertEquals("select 1 FROM tenant_s.tenant_x", TenantSchemaDmlUtil.getSchemaDmlSqlByTenantNameClassName("tenant_s", "select 1 from tenant_x"));
	}

	@Test
	void sqlScriptForms() {
		// A blank schema leaves the statement untouched.
		assertEquals("select a from b", TenantSqlScriptUtil.formatSchemaForDML("select a from b", " "));
		// Each join form and the FROM inside the subquery gets the prefix. The alias after b and
		// the outer clauses keep their text.
		assertEquals("select a FROM s.b b INNER JOIN s.c LEFT JOIN s.d RIGHT JOIN s.e FULL OUTER JOIN s.f where x in (select 1 FROM s.g)",
				TenantSqlScriptUtil.formatSchemaForDML("select a from b b inner join c left join d right join e full outer join f where x in (select 1 from g)", "s"));
		// A derived table after FROM gets no prefix; only the FROM inside it does.
		assertEquals("select * FROM (select 1 FROM s.b) t", TenantSqlScriptUtil.formatSchemaForDML("select * from (select 1 from b) t", "s"));
		// Statements split on ';' are rewritten one by one.
		assertEquals("INSERT INTO s.b (a) values (1);UPDATE s.b set a = 2", TenantSqlScriptUtil.formatSchemaForDML("insert into b (a) values (1);update b set a = 2", "s"));
		// The DDL form also rewrites INSERT and FROM inside the script.
		assertEquals("CREATE TABLE s.b (a int);ALTER TABLE s.b add c int;DROP TABLE s.b;INSERT INTO s.b select * FROM s.c",
				TenantSqlScriptUtil.formatSchemaForDDL("create table b (a int);alter table b add c int;drop table b;insert into b select * from c", "s"));
		// Index targets after ON are prefixed, lines stay separated by newlines, and the
		// {{schemaName}} placeholder is replaced by the schema.
		assertEquals("CREATE INDEX idx_b ON s.b (a);\nCREATE UNIQUE INDEX uk_b ON s.b (a);\nuse s",
				TenantSqlScriptUtil.formatSchemaForDDL("create index idx_b on b (a);\ncreate unique index uk_b on b (a);\nuse {{schemaName}}", "s"));
		// IF EXISTS and IF NOT EXISTS stay between the keyword and the prefixed name.
		assertEquals("DROP TABLE IF EXISTS s1.bar_x", TenantSqlScriptUtil.formatSchemaForDDL("drop table if exists bar_x", "s1"));
		assertEquals("CREATE TABLE IF NOT EXISTS s.b (a int)", TenantSqlScriptUtil.formatSchemaForDDL("create table if not exists b (a int)", "s"));
		// 以关键字结尾的列名、行锁、ON DUPLICATE KEY UPDATE 后面不是表名
		assertEquals("select valid_from FROM s.b where last_update > 1 for update nowait",
				TenantSqlScriptUtil.formatSchemaForDML("select valid_from from b where last_update > 1 for update nowait", "s"));
		// Only the INSERT INTO target changes; the trailing clause keeps its lower case and gets
		// no prefix.
		assertEquals("INSERT INTO s.b (a) values (1) on duplicate key update a = 2",
				TenantSqlScriptUtil.formatSchemaForDML("insert into b (a) values (1) on duplicate key update a = 2", "s"));
	}

	@Test
	void findAllPassedVariants() {
		// Without a provider, every passed tenant is listed: a, b and c, with d excluded as draft.
		assertEquals("tenant-a,tenant-b,tenant-c", tenantIds(TenantQueryUtil.findAllPassed()));
		// For the platform provider, only tenants with a CREATED platform row qualify; c has none.
		assertEquals("tenant-a,tenant-b", tenantIds(TenantQueryUtil.findAllPassed(PLATFORM)));
		// tenant-b's oauth row is still CREATING, so only tenant-a remains.
		assertEquals("tenant-a", tenantIds(TenantQueryUtil.findAllPassed(OAUTH)));
		// A blank provider gives the same set as the platform provider.
		assertEquals("tenant-a,tenant-b", tenantIds(TenantQueryUtil.findAllPassed(" ")));
		assertEquals("tenant-a,tenant-b", tenantIds(TenantQueryUtil.findAllPassed4Bpm()));
	}

	@SuppressWarnings("rawtypes")
	private static String tenantIds(List<Map> tenants) {
		// Keeps only seeded ids and sorts them, so other tenants in the database and the query's
		// row order do not affect the assertions.
		return tenants.stream().map(t -> String.valueOf(t.get("id"))).filter(id -> id.startsWith("tenant-")).sorted().collect(Collectors.joining(","));
	}
}
