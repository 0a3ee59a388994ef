/*
 * Starts the full application context against a local MariaDB and checks that each database bean
 * is present. MySQL implementations are expected for the table metadata, index operator, table
 * operator and dialect. Both unique validators must yield a fresh instance per lookup. The
 * remaining beans are checked by name only.
 */
package com.lc.ibps;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.bootstrap.DatabaseInitializable;
import com.lc.ibps.base.db.bootstrap.DatabaseUpgradeInitializable;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableMeta;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableOperator;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.relational.core.dialect.MySqlDialect;

/**
 * 启动类的上下文连接本机 MariaDB 启动，DatabaseConfigure 的每个 bean 都在。
 */
@SpringBootTest
class IbpsApplicationTest {

	@Autowired
	private ApplicationContext context;

	@Test
	void contextHoldsEveryDatabaseBean() {
		assertInstanceOf(AppUtil.class, context.getBean("appUtil"));
		// Opening a session and taking its connection shows that the data source really reaches
		// the database.
		assertNotNull(context.getBean(SqlSessionFactory.class).openSession().getConnection());
		// A MariaDB database is expected to receive the MySQL-specific implementations.
		assertInstanceOf(MySQLTableMeta.class, context.getBean("tableMeta"));
		assertInstanceOf(MySQLIndexOperator.class, context.getBean("indexOperator"));
		assertInstanceOf(MySQLTableOperator.class, context.getBean("tableOperator"));
		assertInstanceOf(MySqlDialect.class, context.getBean("dialect"));
		assertNotNull(context.getBean(JdbcTemplateProvider.class));
		assertNotNull(context.getBean(DatabaseInitializable.class));
		assertNotNull(context.getBean(DatabaseUpgradeInitializable.class));
		// Two lookups that return different instances show that a new validator is made for every
		// request.
		assertNotSame(context.getBean(UniquePropertyValidator.class), context.getBean(UniquePropertyValidator.class));
		assertNotSame(context.getBean(MapUniquePropertyValidator.class), context.getBean(MapUniquePropertyValidator.class));
		for (String name : new String[] { "dataSourceDef", "defaultConcurrentCollectionManager",
				"localTenantQueryService", "uniqueHandlerValidator", "commonDao", "mybatisTemplateProvider",
				"defaultTenantContext", "getTransactionTemplate", "sqlSessionTemplate" }) {
			// The bean name doubles as the failure message, so a missing bean is reported by name.
			assertNotNull(context.getBean(name), name);
		}
	}
}
