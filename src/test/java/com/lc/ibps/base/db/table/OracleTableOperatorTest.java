/*
 * Runs the shared table-structure tests with db.dbType=oracle on an H2 database in Oracle mode. It
 * adds Oracle-only cases: platform tables created at startup, table lookup inside a tenant schema,
 * and refusal of NOT NULL columns without a default. AppUtil holds its context in a static field,
 * so the class saves that field before its tests and writes it back after all of them.
 */
package com.lc.ibps.base.db.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.ITenantContext;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * db.dbType=oracle 的表结构操作，数据源是 Oracle 的替身：Oracle 模式的 H2 加 stubs/oracle-dictionary-h2.sql
 * （由 spring.sql.init 在用到数据源的 bean 之前执行）。
 */
@SpringBootTest(properties = { "db.dbType=oracle", "spring.datasource.driver-class-name=org.h2.Driver",
		"spring.datasource.url=jdbc:h2:mem:ibps_oracle;MODE=Oracle;DB_CLOSE_DELAY=-1",
		"spring.datasource.username=sa", "spring.datasource.password=",
		"spring.sql.init.schema-locations=file:stubs/oracle-dictionary-h2.sql" })
class OracleTableOperatorTest extends TableOperatorTestBase {

	/** 本上下文启动前 AppUtil 指向的上下文，结束后复原，免得后面的测试经 AppUtil 用到 H2 */
	static Object previousContext;

	@BeforeAll
	static void keepAppUtilContext() {
		// 前面的唯一性验证会把当前线程的数据库类型留为 mysql：启动替身前清掉
		DbContextHolder.setDefaultDataSource();
		// Reads the private static field named context on AppUtil by reflection;
		// restoreAppUtilContext writes the same field back.
		previousContext = ReflectionTestUtils.getField(AppUtil.class, "context");
	}

	@AfterAll
	static void restoreAppUtilContext() {
		ReflectionTestUtils.setField(AppUtil.class, "context", previousContext);
	}

	@Override
	List<String> expectedColumnTypes() {
		// Length 20 gives NUMBER(20) for int, and number adds its 2 decimals: NUMBER(22,2).
		return List.of("VARCHAR2(20)", "NUMBER(22,2)", "NUMBER(20)", "DATE", "TIMESTAMP", "CLOB", "BLOB");
	}

	/** 在空的替身库上启动即按 sql/create/oracle/ddl 建表 */
	@Test
	void startInitializesOracleTables() {
		// Tables that startup creates on the empty H2 database.
		for (String table : new String[] { "ibps_db_upgrade_record", "ibps_saas_tenant", "ibps_saas_tenant_schema" }) {
			assertTrue(tableMeta.isTableExist(table), table);
		}
		assertFalse(tableMeta.isEmpty());
	}

	/** 租户模式：表元数据看当前租户的 schema */
	@Test
	void tableExistLooksInTenantSchema() {
		// Added first, so it outranks the other sources and turns on tenant mode for this test
		// only; the finally block removes it.
		MapPropertySource tenantMode = new MapPropertySource("tenantMode", Map.of("db.tenant.enabled", "true"));
		((ConfigurableEnvironment) context.getEnvironment()).getPropertySources().addFirst(tenantMode);
		jdbcTemplate.execute("create schema if not exists ops_tenant");
		jdbcTemplate.execute("create table if not exists ops_tenant.ops_tenant_only (id_ int)");
		// H2's MERGE ... KEY (id_) upserts, so a rerun against the in-memory database, kept open
		// by DB_CLOSE_DELAY=-1, adds no duplicate rows.
		jdbcTemplate.update("merge into ibps_saas_tenant (id_, status_) key (id_) values ('ops', 'passed')");
		// Two schema records, for two providers, both point tenant ops at ops_tenant in CREATED
		// state.
		jdbcTemplate.update("merge into ibps_saas_tenant_schema (id_, tenant_id_, provider_id_, schema_, ds_alias_, schema_status_) key (id_) values "
				+ "('ops-a', 'ops', 'ibps-platform-provider', 'ops_tenant', '', 'CREATED'), ('ops-b', 'ops', 'ibps-oauthserver-provider', 'ops_tenant', '', 'CREATED')");
		ITenantContext tenantContext = context.getBean(ITenantContext.class);
		// From here on, tableMeta resolves tables in the current tenant's schema.
		tenantContext.setCurrentTenantId("ops");
		try {
			assertTrue(tableMeta.isTableExist("ops_tenant_only"));
			// A platform table in the default schema is not visible from the tenant schema.
			assertFalse(tableMeta.isTableExist("ibps_saas_tenant"));
		} finally {
			// Cleared in finally so later tests run without a tenant.
			tenantContext.setCurrentTenantId(null);
			((ConfigurableEnvironment) context.getEnvironment()).getPropertySources().remove("tenantMode");
		}
	}

	/** 非空字段没有默认值：建表前报错 */
	@Test
	void notNullColumnWithoutDefaultIsRefused() {
		DefaultColumn id = column("id_", "varchar", 64, null, "N");
		id.setIsPk("Y");
		// A varchar NOT NULL column without a default fails with ERROR_SQL_FIELD_NOT_DEFAULT, and
		// the next assertion shows that no table was created.
		BaseException e = assertThrows(BaseException.class,
				() -> tableOperator.createTable(table(MAIN, null, id, column("name_", "varchar", 8, null, "N"))));
		assertEquals(StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getCode(), e.getState());
		assertFalse(tableMeta.isTableExist(MAIN));
	}
}
