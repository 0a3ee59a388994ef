/*
 * Generates MySQL DDL from the Table and Column models and runs it through the inherited execute
 * and batchUpdate methods. createTable emits one CREATE TABLE with inline column comments, a
 * composite primary key and a table COMMENT, then creates indexes. Column add and change go
 * through private builders that return one string, which can hold several semicolon-separated
 * statements; the single and batch methods share these builders. handlerException is overridden to
 * give NOT NULL date and datetime columns a current_timestamp default.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.table.base.BaseTableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.List;

public class MySQLTableOperator extends BaseTableOperator {

	@Override
	public void createTable(Table table) throws SQLException {
		List<Column> columnList = table.getColumnList();
		StringBuilder sqlBuilder = new StringBuilder();
		String pkColumn = null;
		sqlBuilder.append("CREATE TABLE " + table.getName() + " (\n");
		// Every column line ends with a comma. Key columns are collected rather than given
		// defaults, e.g. id(Y), tenant(Y), name(N) yields pkColumn "id,tenant".
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);

			sqlBuilder.append(column.getName()).append(" ");
			sqlBuilder.append(getTableMeta().getColumnType(column));
			sqlBuilder.append(" ");
			if ("Y".equals(column.getIsPk())) {
				if (pkColumn == null) {
					pkColumn = column.getName();
				} else {
					pkColumn = pkColumn + "," + column.getName();
				}
			} else {
				this.setDefaultValue(column, sqlBuilder);
			}
			if (StringUtil.isNotEmpty(column.getComment())) {
				sqlBuilder.append(" COMMENT '" + DbUtil.quoteLiteral(column.getComment()) + "'");
			}

			sqlBuilder.append(",");
		}

		// With a key, the last column's trailing comma separates it from the PRIMARY KEY clause.
		// Without one, that comma is cut off so the column list closes cleanly.
		if (pkColumn != null) {
			sqlBuilder.append(" PRIMARY KEY (" + pkColumn + ")");
		} else {
			sqlBuilder.setLength(sqlBuilder.length() - 1);
		}

		sqlBuilder.append("\n)");
		
		if (StringUtil.isNotEmpty(table.getComment())) {
			sqlBuilder.append(" COMMENT"+"='" + DbUtil.quoteLiteral(table.getComment()) + "'");
		}

		sqlBuilder.append(";");

		execute(sqlBuilder.toString());

		// Indexes are created only after the CREATE TABLE has run, because they need the table to
		// exist. Columns flagged as foreign keys get an index as well.
		for (int i = 0; i < columnList.size(); i++) {
			Column column = columnList.get(i);
			if ("Y".equals(column.getIsFk()) || "Y".equals(column.getIsIndex())) {
				this.createIndex(column);
			}
		}
	}

	@Override
	protected void handlerException(Column column,StringBuilder sqlBuilder){
    	// Only applies when isNull is "N" (any case) and the type is exactly "date" or "datetime".
    	// The false flag passes current_timestamp unquoted, so MySQL treats it as a function
    	// rather than a string.
    	if ("N".equalsIgnoreCase(column.getIsNull()) && ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) ) {
			this.setDateDefaultValue(sqlBuilder, "current_timestamp", column.getFormat(), false);
    	}
	}

	@Override
	public void dropTable(String tableName) throws SQLException {
		// Returns silently when table metadata reports no such table, so dropping a missing table
		// is not an error.
		if (!this.getTableMeta().isTableExist(tableName))
			return;
		String sql = "drop table " + tableName;
		this.execute(sql);
	}

	@Override
	public void updateTableComment(String tableName, String comment) throws SQLException {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName).append(" COMMENT ").append("'").append(DbUtil.quoteLiteral(comment)).append("';\n");
		this.execute(sqlBuilder.toString());
	}

	@Override
	public void addColumn(String tableName, Column column) throws SQLException {
		this.execute(getAddColumnSql(tableName, column));
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException{
		// One array slot per column. Each slot may itself carry an ALTER plus a CREATE INDEX, so
		// the batch can run more statements than there are columns.
		String[] sqls = new String[columns.size()];
		int i=0;
		for(Column column : columns) {
			String sql = getAddColumnSql(tableName, column);
			sqls[i++] = sql;
		}
		this.batchUpdate(sqls);
	}
	
	private String getAddColumnSql(String tableName, Column column) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER TABLE ").append(tableName);
		sqlBuilder.append(" ADD (");
		sqlBuilder.append(column.getName()).append(" ");
		sqlBuilder.append(getTableMeta().getColumnType(column));
		this.setDefaultValue(column, sqlBuilder);
		// NOT NULL is added only for exactly "N". Any other isNull value, including null, leaves
		// nullability to the column type and defaults.
		if ("N".equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}

		if (StringUtil.isNotEmpty(column.getComment())) {
			sqlBuilder.append(" COMMENT '" + DbUtil.quoteLiteral(column.getComment()) + "'");
		}
		sqlBuilder.append(");");
		// The index statement is appended to the same string after the ALTER's closing ");", so
		// both go out as one execute or batch entry.
		if ("Y".equals(column.getIsIndex())) {
			Index idx = createIndexObject(column);
			sqlBuilder.append(indexOperator.createIndexSql(idx)).append(";");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("add column sql==========>{}", sqlBuilder.toString());
		}
		return sqlBuilder.toString();
	}
	
	@Override
	public void updateColumn(String tableName, String columnName, Column column) throws SQLException {
		this.execute(getUpdateColumnSql(tableName, columnName, column));
	}
	
	@Override
	public void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException{
		// columnNames is matched to columns by position. It must have at least columns.size()
		// entries, or get(i) throws.
		String[] sqls = new String[columns.size()];
		int i=0;
		for(Column column : columns) {
			String sql = getUpdateColumnSql(tableName, columnNames.get(i) , column);
			sqls[i] = sql;
			i++;
		}
		this.batchUpdate(sqls);
	}
	
	/**
	 * The statements run in this order: drop the primary key, CHANGE the column (which renames and
	 * redefines it in one step, so both names may be equal), re-add the key, then the index
	 * change. For example, renaming key id to uid gives "ALTER TABLE t DROP PRIMARY KEY;ALTER
	 * TABLE t CHANGE id uid <type> ...;ALTER TABLE t ADD PRIMARY KEY (uid)".
	 */
	private String getUpdateColumnSql(String tableName, String columnName, Column column) {
		StringBuilder sqlBuilder = new StringBuilder();
		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" DROP PRIMARY KEY;");
		}
		sqlBuilder.append("ALTER TABLE ").append(tableName);

		sqlBuilder.append(" CHANGE ").append(columnName).append(" ").append(column.getName());

		sqlBuilder.append(" ").append(this.getTableMeta().getColumnType(column));
		// Defaults are added only when isPk is exactly "N". A null isPk gets no default clause.
		if ("N".equals(column.getIsPk())) {
			this.setDefaultValue(column, sqlBuilder);
		}

		if (("N").equals(column.getIsNull())) {
			sqlBuilder.append(" NOT NULL ");
		}
		if (column.getComment() != null && column.getComment().length() > 0) {
			sqlBuilder.append(" COMMENT '" + DbUtil.quoteLiteral(column.getComment()) + "'");
		}

		sqlBuilder.append("");

		if ("Y".equals(column.getIsPk()) && "Y".equals(column.getIsPkChange())) {
			if (sqlBuilder.length() > 0) {
				sqlBuilder.append(";");
			}
			sqlBuilder.append("ALTER TABLE ").append(tableName).append(" ADD PRIMARY KEY (").append(column.getName()).append(")");
		}

		// When isIndex is not "Y" and isFk is "Y", nothing is appended after the separator, so an
		// index shared with a foreign key is kept. The drop uses the table name from the column
		// model.
		if ("Y".equals(column.getIsIndexChange())) {
			if (sqlBuilder.length() > 0) {
				sqlBuilder.append(";");
			}
			if ("Y".equals(column.getIsIndex())) {
				sqlBuilder.append(indexOperator.createIndexSql(createIndexObject(column)));
			} else if ("N".equals(column.getIsFk())) {
				sqlBuilder.append(indexOperator.dropIndexSql(column.getTableName(), createIndexName(column)));
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("update column sql==========>{}", sqlBuilder.toString());
		}
		return sqlBuilder.toString();
	}

	@Override
	public void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField) {
		// 提取不含w的表名
		String shortTableName = fkTableName.replaceFirst("(?im)W_", "");

		// ON DELETE CASCADE deletes child rows when their referenced parent row is deleted.
		String sql = "ALTER TABLE " + fkTableName + " ADD CONSTRAINT fk_" + shortTableName + " FOREIGN KEY (" + fkField + ") REFERENCES " + pkTableName + " (" + pkField + ") ON DELETE CASCADE";
		this.execute(sql);
	}

	@Override
	public void dropForeignKey(String tableName, String keyName) {
		// MySQL removes a foreign key by its constraint name with DROP FOREIGN KEY.
		String sql = "ALTER TABLE " + tableName + " DROP FOREIGN KEY " + keyName;
		this.execute(sql);
	}
}
