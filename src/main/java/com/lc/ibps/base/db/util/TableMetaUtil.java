/*
 * Turns a data source alias into either a JdbcTemplate or a database-specific BaseTableMeta that
 * carries a JdbcTemplate and the SQL dialect for that alias. Both methods look the alias up
 * through DataSourceUtil and treat a missing data source as an error. Any failure is rethrown as a
 * DataSourceException that names the alias.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.exception.DataSourceException;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.table.base.BaseTableMeta;
import com.lc.ibps.base.db.table.factory.DatabaseFactory;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class TableMetaUtil {
	
	/**
	 * A null lookup result is thrown inside the try, so the catch rewraps it with the alias.
	 * DataSourceException must be unchecked, since no throws clause is declared.
	 */
	public static JdbcTemplate getJdbcTemplateByDsAlias(String dsAlias) {
		DataSource ds = null;
		try {
			ds = DataSourceUtil.getDataSourceByAlias(dsAlias);
			if(null == ds){
				throw new DataSourceException("数据源为空");
			}
		} catch (DataSourceException e) {
			throw new DataSourceException(dsAlias + " " + "此数据源无效，请检查配置",e);
		}
		return new JdbcTemplate(ds);
	}
	
	public static BaseTableMeta getTableMetaByDsAlias(String dsAlias) {
		BaseTableMeta tableMeta = null;
		try {
			DataSource ds = DataSourceUtil.getDataSourceByAlias(dsAlias);
			if(null == ds){
				throw new DataSourceException("数据源为空");
			}
			tableMeta = DatabaseFactory.getTableMetaByDbType(DbUtil.getDBtypeByAliases(dsAlias));
			tableMeta.setJdbcTemplate(new JdbcTemplate(ds));
			tableMeta.setDialect(DatabaseFactory.getDialect(DbUtil.getDBtypeByAliases(dsAlias)));
			return tableMeta;
		} catch (DataSourceException e) {
			throw new DataSourceException(dsAlias + " " + "此数据源无效，请检查配置",e);
		} catch (SQLException e) {
			throw new DataSourceException(dsAlias + " " + "此数据源无效，请检查配置",e);
		} catch (Exception e) {
			throw new DataSourceException(dsAlias + " " + "此数据源无效，请检查配置",e);
		}
	}
}
