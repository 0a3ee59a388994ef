/*
 * Chooses the MySQL or Oracle implementation of table metadata, table operator, index operator and
 * dialect from a database type name. Each operator getter creates a new instance, while the
 * dialects are shared constants. Any type other than mysql or oracle fails at once.
 */
package com.lc.ibps.base.db.table.factory;

import com.lc.ibps.base.db.table.base.BaseIndexOperator;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLIndexOperator;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableMeta;
import com.lc.ibps.base.db.table.impl.mysql.MySQLTableOperator;
import com.lc.ibps.base.db.table.impl.oracle.OracleIndexOperator;
import com.lc.ibps.base.db.table.impl.oracle.OracleTableMeta;
import com.lc.ibps.base.db.table.impl.oracle.OracleTableOperator;

import org.springframework.data.relational.core.dialect.Dialect;
import org.springframework.data.relational.core.dialect.MySqlDialect;
import org.springframework.data.relational.core.dialect.OracleDialect;

/**
 * 按数据库类型（mysql、oracle）创建表元数据、表和索引操作及方言
 */
public class DatabaseFactory {

	public static BaseTableMeta getTableMetaByDbType(String dbType) {
		return isOracle(dbType) ? new OracleTableMeta() : new MySQLTableMeta();
	}

	public static BaseTableOperator getTableOperator(String dbType) {
		return isOracle(dbType) ? new OracleTableOperator() : new MySQLTableOperator();
	}

	public static BaseIndexOperator getIndexOperator(String dbType) {
		// Returns a new, unconfigured operator; its template and dialect must be set before use,
		// as IndexOperatorFactoryBean does.
		return isOracle(dbType) ? new OracleIndexOperator() : new MySQLIndexOperator();
	}

	public static Dialect getDialect(String dbType) {
		// The INSTANCE constants are shared, so every call returns the same dialect object for a
		// given type.
		return isOracle(dbType) ? OracleDialect.INSTANCE : MySqlDialect.INSTANCE;
	}

	/**
	 * Matching ignores case, so Oracle and MYSQL both work; null or any other name, such as
	 * postgresql, throws IllegalArgumentException.
	 */
	private static boolean isOracle(String dbType) {
		if ("oracle".equalsIgnoreCase(dbType)) {
			return true;
		}
		if ("mysql".equalsIgnoreCase(dbType)) {
			return false;
		}
		throw new IllegalArgumentException("不支持的数据库类型：" + dbType);
	}
}
