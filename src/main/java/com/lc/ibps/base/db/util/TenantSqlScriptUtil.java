/*
 * Prefixes table names in SQL text with a schema, using a chain of regex replacements with one
 * step per keyword. Each pattern captures the single character after the keyword and its
 * whitespace. The replacement writes the keyword in upper case, then a space, the schema and a
 * dot, and then puts that character back.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.core.util.string.StringUtil;

public class TenantSqlScriptUtil {

	/**
	 * 为FROM、INSERT INTO、UPDATE及各类JOIN后的表名加上schema前缀。
	 * 
	 * @param beforeSql 原SQL
	 * @param schemaName schema名称，为空时原样返回
	 * @return 处理后的SQL
	 */
	public static String formatSchemaForDML(String beforeSql, String schemaName) {
		if (StringUtil.isBlank(schemaName)) {
			return beforeSql;
		}
		// Example with schema s1: "select * from t_user" becomes "select * FROM s1.t_user".
		String afterReplaceText = "%s " + schemaName + ".$1";
		// A subquery is prefixed as well, so "left join (select 1)" first becomes "LEFT JOIN
		// s1.(select 1)", and the last step strips the "s1." again. The UPDATE look-behind is
		// capped at 20 whitespace characters because Java look-behind must have a bounded length.
		String afterSql = beforeSql.replaceAll("(?i)\\bFROM\\s+([\\w|\\W])",
				String.format(afterReplaceText, "FROM"))
				.replaceAll("(?i)INSERT\\s+INTO\\s+([\\w|\\W])",
						String.format(afterReplaceText, "INSERT INTO"))
				// 行锁 FOR UPDATE 与 ON DUPLICATE KEY UPDATE 后面不是表名
				.replaceAll("(?i)(?<!(?:FOR|KEY)\\s{1,20})\\bUPDATE\\s+([\\w|\\W])", String.format(afterReplaceText, "UPDATE"))
				.replaceAll("(?i)INNER\\s+JOIN\\s+([\\w|\\W])",
						String.format(afterReplaceText, "INNER JOIN"))
				.replaceAll("(?i)LEFT\\s+JOIN\\s+([\\w|\\W])",
						String.format(afterReplaceText, "LEFT JOIN"))
				.replaceAll("(?i)RIGHT\\s+JOIN\\s+([\\w|\\W])",
						String.format(afterReplaceText, "RIGHT JOIN"))
				.replaceAll("(?i)FULL\\s+OUTER\\s+JOIN\\s+([\\w|\\W])",
						String.format(afterReplaceText, "FULL OUTER JOIN"))
				// 子查询前不加schema
				.replaceAll(String.format("%s\\.\\(", schemaName), "(");

		return afterSql;
	}
	
	/**
	 * 为DDL语句中的表名加上schema前缀，并替换{{schemaName}}占位符。
	 * @param beforeSql 原SQL
	 * @param schemaName schema名称，为空时原样返回
	 * @return 处理后的SQL
	 */
	public static String formatSchemaForDDL(String beforeSql, String schemaName) {
		if (StringUtil.isBlank(schemaName)) {
			return beforeSql;
		}
		String afterReplaceText = "%s " + schemaName + ".$1";
		String replaceIndexFormatText = "CREATE %sINDEX $1 ON %s.$2";
		String replaceDropIfFormatText = "DROP TABLE IF EXISTS %s.$1";
		// The placeholder is filled first. The IF NOT EXISTS and IF EXISTS forms run before the
		// plain forms, whose negative look-ahead keeps the prefix off the word IF. An index name
		// spans everything up to the last " on " on its line.
		String afterSql = beforeSql
				.replaceAll("\\{\\{schemaName\\}\\}", schemaName)
				.replaceAll("(?i)\\bFROM\\s+([\\w|\\W])",
						String.format(afterReplaceText, "FROM"))
				.replaceAll("(?i)INSERT\\s+INTO\\s+([\\w|\\W])",
						String.format(afterReplaceText, "INSERT INTO"))
				.replaceAll("(?i)CREATE\\s+TABLE\\s+IF\\s+NOT\\s+EXISTS\\s+([\\w|\\W])",
						String.format(afterReplaceText, "CREATE TABLE IF NOT EXISTS"))
				.replaceAll("(?i)CREATE\\s+TABLE\\s+(?!IF\\s+NOT\\s+EXISTS\\s)([\\w|\\W])",
						String.format(afterReplaceText, "CREATE TABLE"))
				.replaceAll("(?i)ALTER\\s+TABLE\\s+([\\w|\\W])", String.format(afterReplaceText, "ALTER TABLE"))
				.replaceAll("(?i)DROP\\s+TABLE\\s+IF\\s+EXISTS\\s+([\\w|\\W])", String.format(replaceDropIfFormatText, schemaName))
				.replaceAll("(?i)DROP\\s+TABLE\\s+(?!IF\\s+EXISTS\\s)([\\w|\\W])", String.format(afterReplaceText, "DROP TABLE"))
				.replaceAll("(?i)CREATE\\s+INDEX\\s(.+)\\s+on\\s+([\\w|\\W])", String.format(replaceIndexFormatText, "", schemaName))
				.replaceAll("(?i)CREATE\\s+UNIQUE\\s+INDEX\\s(.+)\\s+on\\s+([\\w|\\W])", String.format(replaceIndexFormatText, "UNIQUE ", schemaName));

		return afterSql;
	}

}
