/*
 * Generates Oracle DDL from the Table and Column models. Because Oracle has no inline column or
 * table comments, separate COMMENT ON statements are collected and sent in the same batchUpdate
 * after the CREATE or ALTER they depend on. The column add and change builders return ordered
 * statement lists, which the single and batch methods concatenate. setDefaultValue is overridden
 * to choose a parenthesized default by column type and then always append NULL or NOT NULL. This
 * means nullability is set inside setDefaultValue rather than by the callers.
 */
package com.lc.ibps.base.db.table.impl.oracle;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OracleTableOperator extends BaseTableOperator {

	@Override
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();
		StringBuilder sqlBuilder = new StringBuilder();
		String pkColumn = null;
		List<String> sqls = new ArrayList<String>();
		List<String> partSqls = new ArrayList<String>();

		// The table comment is collected first, but it runs after the CREATE TABLE because sqls
		// takes the CREATE before partSqls. COMMENT ON fails if the table does not exist yet.
		if (table.getComment() != null && table.getComment().length() > 0) {
			String commentSql = "COMMENT ON TABLE " + table.getName() + " IS ";
			commentSql += "'" + DbUtil.quoteLiteral(table.getComment()) + "'\n";
			partSqls.add(commentSql);
		}

		sqlBuilder.append("CREATE TABLE ").append(table.getName()).append(" (\n");
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			sqlBuilder.append("    ").append(column.getName()).append("    ");
			sqlBuilder.append(this.getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");
			// Key columns get no default or nullability clause here. They are joined into
			// pkColumn, e.g. "ID,TENANT".
			if ("Y".equals(column.getIsPk())) {
				if (pkColumn == null) {
					pkColumn = column.getName();
				} else {
					pkColumn += "," + column.getName();
				}
			} else {
				this.setDefaultValue(column, sqlBuilder);
			}
			if (column.getComment() != null && column.getComment().length() > 0) {
				String comment = "COMMENT ON COLUMN " + table.getName() + "." + column.getName();
				comment += " IS ";
				comment += "'" + DbUtil.quoteLiteral(column.getComment()) + "'\n";
				partSqls.add(comment);
			}
			sqlBuilder.append(",");
		}

		if (pkColumn != null) {
			// The key constraint is named PK_ plus the table name. For example, table T_ORDER
			// gives PK_T_ORDER.
			sqlBuilder.append("    ").append("CONSTRAINT ").append("PK_").append(table.getName()).append(" PRIMARY KEY (").append(pkColumn).append(")");
		} else {
			// With no key, the last column's trailing comma is removed before the closing
			// parenthesis.
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}
		sqlBuilder.append("\n)");

		sqls.add(sqlBuilder.toString());
		sqls.addAll(partSqls);

		// 调用批量提交
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));

		// Indexes are created after the batch, once the table exists.
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			if ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex())) {
				this.createIndex(column);
			}
		}
	}

	@Override
	protected void setNumberDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		// Numeric defaults are written unquoted, e.g. "0" becomes DEFAULT (0).
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append(defaultValue);
		sqlBuilder.append(")");

	}

	/**
	 * 设置日期型默认值，在Oracle 中不需要使用单引号
	 */
	@Override
	protected void setDateDefaultValue(StringBuilder sqlBuilder, String defaultValue, String format, boolean quotes) {
		// The value is escaped into TO_DATE's first literal and the format is placed in the second
		// literal as given, giving DEFAULT (TO_DATE('<value>','<format>')). The quotes flag is not
		// consulted.
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append("TO_DATE('").append(DbUtil.quoteLiteral(defaultValue)).append("','").append(format).append("')");
		sqlBuilder.append(")");

	}

	@Override
	protected void setOtherDefaultValue(StringBuilder sqlBuilder, String defaultValue) {
		// Text defaults are quoted after escaping, so abc becomes DEFAULT ('abc').
		sqlBuilder.append(" DEFAULT (");
		sqlBuilder.append("'");
		sqlBuilder.append(DbUtil.quoteLiteral(defaultValue));
		sqlBuilder.append("'");
		sqlBuilder.append(") ");
	}

	@Override
	public void dropTable(String tableName) throws SQLException {
		// Counts objects in the current user's schema whose name matches the upper-cased table
		// name. This covers any object type, and drop is skipped when the count is zero.
		String selSql = "select count(*) amount from user_objects where object_name = upper('" + tableName + "')";
		int rtn = this.queryForObject(selSql, Integer.class);
		if (rtn <= 0) {
			return;
		}
		String sql = "drop table " + tableName;
		this.execute(sql);
	}

	@Override
	public void updateTableComment(String tableName, String comment) throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("COMMENT ON TABLE ").append(tableName).append(" IS ");

		sqlBuilder.append("'").append(DbUtil.quoteLiteral(comment)).append("'\n");
		this.execute(sqlBuilder.toString());
	}

	@Override
	public void addColumn(String tableName, Column column) throws SQLException {
		List<String> sqls = this.getAddColumnSql(tableName, column);
		// 调用批量提交
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException{
		List<String> sqls = new ArrayList<String>();
		for(Column column : columns) {
			// Each column adds one to three statements, kept in column order.
			sqls.addAll(getAddColumnSql(tableName,column));
		}
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
	}
	
	 /**
	  * Produces the ALTER ... ADD, then an optional COMMENT ON COLUMN, then an optional CREATE
	  * INDEX, in that order. The overridden setDefaultValue also appends the NULL or NOT NULL
	  * clause.
	  */
	 private List<String> getAddColumnSql(String tableName, Column column) {
		List<String> sqls = new ArrayList<String>();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ADD ");

		sqlBuilder.append(column.getName()).append(" ");
		sqlBuilder.append(this.getTableMeta().getColumnType(column));
		this.setDefaultValue(column, sqlBuilder);
		sqlBuilder.append("\n");
		sqls.add(sqlBuilder.toString());

		if (StringUtil.isNotEmpty(column.getComment())) {
			String commentSql = "COMMENT ON COLUMN " + tableName + "." + column.getName();
			commentSql += " IS '" + DbUtil.quoteLiteral(column.getComment()) + "';";

			sqls.add(commentSql);
		}

		if ("Y".equals(column.getIsIndex())) {
			Index idx = createIndexObject(column);
			sqls.add(indexOperator.createIndexSql(idx));
		}
		
		return sqls;
	}

	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		List<String> sqls = this.getUpdateColumnSql(tableName, columnName, column);
		// 调用批量提交
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
	}

	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException{
		List<String> sqls = new ArrayList<String>();
		int i=0;
		for(Column column : columns) {
			// columnNames is paired with columns by position and must be at least as long.
			sqls.addAll(getUpdateColumnSql(tableName, columnNames.get(i++), column));
		}
		this.batchUpdate(sqls.toArray(new String[sqls.size()]));
	}
	
	 /**
	  * The statements run in this order: drop the key, rename, MODIFY, comment, re-add the key,
	  * then the index change. The rename must come first because MODIFY and COMMENT refer to the
	  * new name.
	  */
	 private List<String> getUpdateColumnSql(String tableName, String columnName, Column column) {
		List<String> sqls = new ArrayList<String>();
		// 如果对主键进行的修改
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" DROP PRIMARY KEY");
			sqls.add(sqlBuilder.toString());
		}

		// The comparison ignores case, so "Name" to "NAME" issues no RENAME COLUMN.
		if (!columnName.equalsIgnoreCase(column.getName())) {
			StringBuffer modifyName = new StringBuffer("ALTER TABLE ").append(tableName);
			modifyName.append(" RENAME COLUMN ").append(columnName).append(" TO ").append(column.getName());
			sqls.add(modifyName.toString());
		}

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" MODIFY(" + column.getName()).append(" ");

		sqlBuilder.append(this.getTableMeta().getColumnType(column));
		// Only non-key columns get a default and null clause. Key columns, or columns with a null
		// isPk, get the type alone.
		if ("N".equals(column.getIsPk())) {
			this.setDefaultValue(column, sqlBuilder);
		}

		sqlBuilder.append(")");

		sqls.add(sqlBuilder.toString());

		if (StringUtil.isNotEmpty(column.getComment())) {
			String commentSql = "COMMENT ON COLUMN " + tableName + "." + column.getName();
			commentSql += " IS'" + DbUtil.quoteLiteral(column.getComment()) + "'";
			sqls.add(commentSql);
		}

		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			sqlBuilder.setLength(0);
			// The new constraint name joins the table name with the old column name. For example,
			// T_ORDER with old column ID gives T_ORDER_ID.
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append(tableName).append("_").append(columnName).append(" PRIMARY KEY (").append(column.getName()).append(")");

			sqls.add(sqlBuilder.toString());
		}

		if ("Y".equals(column.getIsIndexChange())) {
			sqlBuilder.setLength(0);
			if ("Y".equals(column.getIsIndex())) {
				sqlBuilder.append(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				sqlBuilder.append(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}

			// Nothing is added when isIndex is not "Y" and isFk is "Y", because both branches are
			// skipped and the builder stays empty.
			if (sqlBuilder.length() > 0) {
				sqls.add(sqlBuilder.toString());
			}
		}
		return sqls;
	}

	@Override
	protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
		String columnName = column.getName();
		String defaultValue = column.getDefaultValue();

		if (logger.isDebugEnabled()) {
			logger.debug("column {} is null {} default value is \"{}\" format value is \"{}\".", columnName, column.getIsNull(), defaultValue, column.getFormat());
		}

		// A blank default goes to handlerException. Otherwise the exact type string decides:
		// "number"/"int" are numeric, "date"/"datetime" are dates, and everything else is treated
		// as text.
		if (StringUtil.isBlank(defaultValue)) {
			this.handlerException(column,sqlBuilder);
		} else if ("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())) {
			this.setNumberDefaultValue(sqlBuilder, defaultValue);
		} else if ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) {
			this.setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
		} else {
			this.setOtherDefaultValue(sqlBuilder, defaultValue);
		}

		// With isUpdateNull set, only "N" gives NOT NULL. Without it, only "Y" (any case) gives
		// NULL. For example, a null isNull yields NULL in the first case and NOT NULL in the
		// second.
		if (column.isUpdateNull()) {
			if (("N").equals(column.getIsNull())) {
				sqlBuilder.append(" NOT NULL ");
			} else {
				sqlBuilder.append(" NULL ");
			}
		} else {
			if ("Y".equalsIgnoreCase(column.getIsNull())) {
				sqlBuilder.append(" NULL ");
			} else {
				sqlBuilder.append(" NOT NULL ");
			}
		}
	}

	@Override
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		// 提取不含w的表名
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");

		String sql = " ALTER TABLE " + fkTableName + " ADD CONSTRAINT fk_" + shortTableName + " FOREIGN KEY (" + fkField + ") REFERENCES " + pkTableName + " (" + pkField + ") ON DELETE CASCADE";

		this.execute(sql);
	}

	@Override
	public void dropForeignKey(String tableName, String keyName) {
		// Oracle removes a foreign key as a named constraint with DROP CONSTRAINT.
		String sql = "ALTER   TABLE   " + tableName + "   DROP   CONSTRAINT  " + keyName;
		this.execute(sql);
	}
}
