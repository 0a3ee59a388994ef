/*
 * Exercises automatic initialization and upgrade by starting the application repeatedly on scratch
 * MariaDB databases and inspecting them through a separate JdbcTemplate. Each test drops and
 * recreates its own database, starts a context with extra command-line properties, closes it, and
 * then counts tables and records. A second start checks that nothing runs twice. Upgrade records
 * are keyed by the SHA-256 of each script's text, with an empty cause on success and the error on
 * failure.
 */
package com.lc.ibps.base.db.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.IbpsApplication;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.impl.DataSourceDefService;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.util.StreamUtils;

/**
 * 自动初始化（DatabaseInitializable）与自动升级（DatabaseUpgradeInitializable）：
 * 经启动类在各自的新库 ibps_boot_* 上启动、关闭。测试脚本在 src/test/resources/sql 下。
 */
@SpringBootTest
class DatabaseBootstrapTest {

	/**
	 * Server URL without a database name; the helpers append the database name.
	 */
	private static final String URL = "jdbc:mariadb://localhost:3306/";

	/**
	 * Independent of any application context, so setup and checks work while no context is
	 * running.
	 */
	private final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(URL, "ibps", "ibps"));

	@Autowired
	private ApplicationContext context;

	@AfterEach
	void restoreAppUtil() {
		// 自启的上下文关闭后 AppUtil 仍指向它：交还共享的测试上下文
		new AppUtil().setApplicationContext(context);
	}

	@Test
	void initializeRunsDdlThenDmlOnEmptyDatabaseOnly() {
		// An empty database: initialization is expected to run the DDL and then the DML.
		fresh("ibps_boot_init");
		start("ibps_boot_init").close();
		// Three tables in the fresh database are the expected result of the DDL.
		assertEquals(3, count("information_schema.tables where table_schema = 'ibps_boot_init'"));
		// 测试的 DML 脚本写进 DDL 刚建的表
		assertEquals(1, count("ibps_boot_init.ibps_db_upgrade_record where sha256_ = 'boot-seed'"));
		// Clearing the records makes any rerun of the DML visible afterwards.
		jdbc.update("delete from ibps_boot_init.ibps_db_upgrade_record");
		// 再次启动：库里已有表，什么都不执行
		start("ibps_boot_init").close();
		assertEquals(0, count("ibps_boot_init.ibps_db_upgrade_record"));
	}

	@Test
	void initializeSkippedWhenDisabledOrTenantMode() {
		// Two starts follow, one with initialization disabled but upgrade on, then one in tenant
		// mode; neither may create tables.
		fresh("ibps_boot_skip");
		// 升级也只在已有表时执行
		start("ibps_boot_skip", "com.lc.db.mybatis.database.initialize.enabled=false", "com.lc.db.upgrade=true").close();
		start("ibps_boot_skip", "db.tenant.enabled=true").close();
		assertEquals(0, count("information_schema.tables where table_schema = 'ibps_boot_skip'"));
	}

	@Test
	void brokenInitializeScriptFailsStart() {
		fresh("ibps_boot_broken");
		// 脚本目录按当前线程的库类型取：sql/create/broken/ddl 里是一条错误语句
		DbContextHolder.setDataSource(null, "broken");
		// The finally restores the default so that later code on this thread sees the normal
		// database type.
		try {
			Exception e = assertThrows(Exception.class, () -> start("ibps_boot_broken"));
			// The startup exception wraps the real failure, so the cause chain is searched for the
			// BaseException carrying the initialization state.
			BaseException cause = ExceptionUtils.throwableOfType(e, BaseException.class);
			assertEquals(StateEnum.ERROR_SQL_INITIALIZE.getCode(), cause.getState());
		} finally {
			DbContextHolder.setDefaultDataSource();
		}
	}

	@Test
	void heldCreateLockIsReported() {
		// Both validators compete for the same key, which is named after this application.
		String key = "database.auto.create." + AppUtil.getApplicationName();
		IHandlerValidator<UniqueHandlerValidation> holder = HandlerValidationUtil.createUniqueHandlerValidator(key, "create", null, null);
		IHandlerValidator<UniqueHandlerValidation> other = HandlerValidationUtil.createUniqueHandlerValidator(key, "create", null, null);
		assertFalse(holder.validate(key).hasError());
		// The second validator reports an error while the first still holds the key.
		assertTrue(other.validate(key).hasError());
		HandlerValidationUtil.processAfterInvoke(holder);
		// Once the holder releases the key, it is free for the other validator, which must then
		// release it too.
		assertFalse(other.validate(key).hasError());
		HandlerValidationUtil.processAfterInvoke(other);
	}

	@Test
	void upgradeRunsEachScriptOnceAndRecordsIt() throws IOException {
		fresh("ibps_boot_upgrade");
		start("ibps_boot_upgrade", "com.lc.db.upgrade=true").close();
		assertUpgraded("ibps_boot_upgrade");
		// Removing the upgraded rows lets any rerun of the insert script show up.
		jdbc.update("delete from ibps_boot_upgrade.boot_upgraded");
		// 再次启动：已记录的脚本不再执行
		start("ibps_boot_upgrade", "com.lc.db.upgrade=true").close();
		assertEquals(0, count("ibps_boot_upgrade.boot_upgraded"));
		// There are still four records besides the seed row, so no script was recorded twice.
		assertEquals(4, count("ibps_boot_upgrade.ibps_db_upgrade_record where sha256_ <> 'boot-seed'"));
	}

	@Test
	void upgradeAlsoRunsInCreatedSchemasOfThisApplication() throws IOException {
		// 租户模式不初始化：应用库与租户空间预先建表；平台库 ibps（conf/dataSource-platform.xml）缺表时补上
		fresh("ibps_boot_saas");
		fresh("ibps_boot_tenant");
		// Tenant mode skips initialization, so the base tables are created here by hand, including
		// in the shared platform database ibps.
		createBaseTables("ibps_boot_saas");
		createBaseTables("ibps_boot_tenant");
		createBaseTables("ibps");
		// Only rows with boot- ids are removed, both before and after, so other data in ibps is
		// left untouched.
		String cleanPlatformRows = "delete from ibps.ibps_saas_tenant_schema where id_ like 'boot-%'";
		jdbc.update(cleanPlatformRows);
		try {
			// 未创建的空间与别的应用的空间不升级：库 ibps_boot_absent 不存在，升级它会使启动失败
			jdbc.update("insert into ibps.ibps_saas_tenant_schema (id_, tenant_id_, provider_id_, schema_, ds_alias_, schema_status_) values "
					+ "('boot-a', 'boot', 'ibps-boot-provider', 'ibps_boot_tenant', 'dataSourceDefault', 'CREATED'), "
					+ "('boot-b', 'boot', 'ibps-boot-provider', 'ibps_boot_absent', 'dataSourceDefault', 'CREATING'), "
					+ "('boot-c', 'boot', 'ibps-boot-other', 'ibps_boot_absent', 'dataSourceDefault', 'CREATED')");
			// The application name equals provider id ibps-boot-provider, so only boot-a
			// qualifies: boot-b is CREATING and boot-c belongs to another provider.
			try (ConfigurableApplicationContext app = start("ibps_boot_saas", "com.lc.db.upgrade=true",
					"db.tenant.enabled=true", "spring.application.name=ibps-boot-provider")) {
				((HikariDataSource) app.getBean(DataSourceDefService.class).getDataSource("platform")).close();
			}
			assertUpgraded("ibps_boot_saas");
			// The CREATED tenant schema received the same upgrade as the application database.
			assertUpgraded("ibps_boot_tenant");
		} finally {
			jdbc.update(cleanPlatformRows);
		}
	}

	@Test
	void tenantUpgradeRunsOnTheDataSourceOfTheSchemaAlias() {
		// 平台库是另一个库（H2，conf/dataSource-platform-mysql-h2.xml，别名 platform），租户空间 platform_tenant 在其中
		fresh("ibps_boot_alias");
		createBaseTables("ibps_boot_alias");
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after this connection
		// closes, so the rows set up here remain.
		JdbcTemplate platform = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:platform;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", ""));
		platform.execute("create table ibps_saas_tenant_schema (tenant_id_ varchar(64), provider_id_ varchar(128), schema_ varchar(128), ds_alias_ varchar(128), schema_status_ varchar(32))");
		// The schema row points at alias platform, so the upgrade of platform_tenant has to use
		// that data source.
		platform.update("insert into ibps_saas_tenant_schema values ('boot', 'ibps-boot-provider', 'platform_tenant', 'platform', 'CREATED')");
		platform.execute("create schema platform_tenant");
		platform.execute("create table platform_tenant.ibps_db_upgrade_record (sha256_ varchar(64), create_time_ datetime, cause_ clob)");
		try {
			try (ConfigurableApplicationContext app = start("ibps_boot_alias", "com.lc.db.upgrade=true", "db.tenant.enabled=true",
					"spring.application.name=ibps-boot-provider", "spring.profiles.active=h2")) {
				((HikariDataSource) app.getBean(DataSourceDefService.class).getDataSource("platform")).close();
			}
			// The insert script ran inside platform_tenant, which shows that the schema's alias
			// chose the data source.
			assertEquals(1, platform.queryForObject("select count(*) from platform_tenant.boot_upgraded where id_ = '1'", Integer.class));
		} finally {
			// Drops every object so the named in-memory database starts empty next time.
			platform.execute("drop all objects");
		}
	}

	/** 四个升级脚本按文件名顺序执行、各记录一次：成功的原因为空，失败的带原因，其后的 DML 照样执行 */
	private void assertUpgraded(String db) throws IOException {
		assertEquals(1, count(db + ".boot_upgraded where id_ = '1'"));
		assertEquals("", cause(db, "sql/upgrade/mysql/ddl/boot_create.sql"));
		assertEquals("", cause(db, "sql/upgrade/mysql/ddl/boot_create_alter.sql"));
		assertEquals("", cause(db, "sql/upgrade/mysql/dml/boot_insert.sql"));
		// The broken script's stored cause mentions its missing table, boot_missing.
		assertTrue(cause(db, "sql/upgrade/mysql/ddl/boot_broken.sql").contains("boot_missing"));
		assertEquals(4, count(db + ".ibps_db_upgrade_record where sha256_ <> 'boot-seed'"));
	}

	private String cause(String db, String script) throws IOException {
		// The record key is the SHA-256 of the script text read as UTF-8, so the text must be
		// hashed the same way here.
		String text = StreamUtils.copyToString(new ClassPathResource(script).getInputStream(), StandardCharsets.UTF_8);
		return jdbc.queryForObject("select cause_ from " + db + ".ibps_db_upgrade_record where sha256_ = ?",
				String.class, EncryptUtil.encryptSha256(text));
	}

	private int count(String from) {
		// Takes the rest of a FROM clause, with an optional where condition.
		return jdbc.queryForObject("select count(*) from " + from, Integer.class);
	}

	private void fresh(String db) {
		// Dropping and then creating the database gives each test an empty database whatever
		// earlier runs left behind.
		jdbc.execute("drop database if exists " + db);
		jdbc.execute("create database " + db);
	}

	/** 在库里执行主代码的 DDL，已有的表跳过 */
	private void createBaseTables(String db) {
		// continueOnError is true, so failing statements, such as creating a table that already
		// exists, are skipped.
		new ResourceDatabasePopulator(true, false, "UTF-8", new ClassPathResource("sql/create/mysql/ddl/ibps_base_db.sql"))
				.execute(new DriverManagerDataSource(URL + db, "ibps", "ibps"));
	}

	/** 经启动类启动，连到库 db */
	private ConfigurableApplicationContext start(String db, String... properties) {
		String[] args = new String[properties.length + 1];
		args[0] = "--spring.datasource.url=" + URL + db;
		for (int i = 0; i < properties.length; i++) {
			args[i + 1] = "--" + properties[i];
		}
		// Each call makes a new context, which the caller must close.
		return new SpringApplicationBuilder(IbpsApplication.class).run(args);
	}
}
