/*
 * Holds one condition of a dynamic query and renders it as a SQL fragment. The constructors that
 * take an operator pass the value through parseValue, which replaces IN-style values with SQL text
 * built from quoted literals at construction time; later setter calls do not rebuild that text.
 * getSql first runs special(), which may strip or escape characters in field, param and value in
 * place. It then appends the operator and either a #{...} placeholder, the prebuilt literal text
 * or BETWEEN literals. getJdbcSql reuses getSql and swaps the placeholder for "?"; getOriginValue
 * gives back the caller's value for the operators whose value was rewritten.
 */
package com.lc.ibps.base.db.model;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultQueryField implements QueryField {

	/**
	 * Only used for debug output inside special().
	 */
	private static Logger logger = LoggerFactory.getLogger(DefaultQueryField.class);
	/**
	 * 特殊字符过滤
	 */
	private static final String SPECIAL_SPACE = "[\\s`~!#$^&*|\\[\\]'+<>=?!/\\\\]";
	/**
	 * Starts as AND and only changes when a constructor or the setter supplies another relation;
	 * nothing in this class reads it.
	 */
	@Getter
	@Setter
	private FieldRelation fieldRelation = FieldRelation.AND;
	/**
	 * 字段名
	 */
	@Getter
	@Setter
	private String field;
	/**
	 * 传参
	 */
	@Getter
	@Setter
	private String param;
	/**
	 * 比较的操作符号
	 */
	@Getter
	@Setter
	private QueryOP compare;
	/**
	 * SQL字段表达式
	 */
	@Getter
	@Setter
	private Object value;
	/**
	 * 真实的值
	 */
	@Getter
	@Setter
	private Object realValue;

	/**
	 * Together with coltype, decides in colIsNumComparePostgres whether range comparisons wrap the
	 * placeholder in to_number; only the exact string "postgres" has an effect.
	 */
	@Getter
	@Setter
	private String dbtype;

	@Getter
	@Setter
	private String coltype;

	/**
	 * 值是否已转义
	 */
	private boolean escaped;

	public DefaultQueryField() {
	}

	/**
	 * The value is stored as given and compare stays null, so getSql later treats the condition as
	 * EQUAL.
	 */
	public DefaultQueryField(String field, Object value) {
		this.field = field;
		this.value = value;
		this.realValue = value;
	}

	public DefaultQueryField(String field, Object value, FieldRelation fieldRelation) {
		this.field = field;
		this.value = value;
		this.realValue = value;
		this.fieldRelation = fieldRelation;
	}

	/**
	 * Constructors that take an operator route the value through parseValue, so value and
	 * realValue may differ; the ones without an operator keep them equal.
	 */
	public DefaultQueryField(String field, QueryOP compare, Object value, Object realValue) {
		this.field = field;
		this.compare = compare;
		parseValue(field, compare, value, realValue);
	}

	public DefaultQueryField(String field, QueryOP compare, Object value, Object realValue, FieldRelation fieldRelation) {
		this.field = field;
		this.compare = compare;
		this.fieldRelation = fieldRelation;
		parseValue(field, compare, value, realValue);
	}

	public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue) {
		this.field = field;
		this.param = param;
		this.compare = compare;
		parseValue(field, compare, value, realValue);
	}

	public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, FieldRelation fieldRelation) {
		this.field = field;
		this.param = param;
		this.compare = compare;
		this.fieldRelation = fieldRelation;
		parseValue(field, compare, value, realValue);
	}

	public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, String dbtype, String coltype) {
		this.field = field;
		this.param = param;
		this.compare = compare;
		this.dbtype = dbtype;
		this.coltype = coltype;
		parseValue(field, compare, value, realValue);
	}

	public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, String dbtype, String coltype, FieldRelation fieldRelation) {
		this.field = field;
		this.param = param;
		this.compare = compare;
		this.dbtype = dbtype;
		this.coltype = coltype;
		this.fieldRelation = fieldRelation;
		parseValue(field, compare, value, realValue);
	}

	/**
	 * 根据条件不同(in、not in) 组装值
	 *
	 * @param field
	 * @param compare
	 * @param value
	 * @param realValue
	 */
	private void parseValue(String field, QueryOP compare, Object value, Object realValue) {
		// For IN and NOT IN, value becomes "('a','b')"-style text and realValue keeps the caller's
		// original, which getOriginValue returns.
		if(QueryOP.IN.equals(compare) || QueryOP.NOTIN.equals(compare)) {
			this.value = this.getInValueSql(value);
			this.realValue = realValue;
		} else if(QueryOP.INSTEAD_IN.equals(compare)) {
			// 字段名拼入SQL前先过滤特殊字符
			special();
			// this.field is read after special() has stripped it, so the filtered name is what
			// gets written into the condition text.
			this.value = this.getInsteadInValueSql(this.field, value);
			this.realValue = realValue;
		} else if(QueryOP.INSTEAD_NOTIN.equals(compare)) {
			special();
			this.value = this.getInsteadNotInValueSql(this.field, value);
			this.realValue = realValue;
		} else {
			// Every other operator keeps value unchanged; it is bound through the #{...}
			// placeholder rather than inlined.
			this.value = value;
			this.realValue = realValue;
		}
	}

	/**
	 * @param value
	 * @return
	 * @descript IN：将多个参数值转化为IN条件
	 */
	private String getInValueSql(Object value) {
		// An empty value gives an empty string, so getSql would emit the IN keyword followed by
		// nothing.
		if(BeanUtils.isEmpty(value)) {
			return "";
		}
		StringBuilder valueBuilder = new StringBuilder();
		if(value instanceof String) {
			valueBuilder.append("(");
			StringTokenizer st = new StringTokenizer(value.toString(), ",");
			while (st.hasMoreTokens()) {
				// Each comma-separated token is quoted and passed through DbUtil.quoteLiteral;
				// StringTokenizer skips empty tokens, so "a,,b" gives ('a','b').
				valueBuilder.append("'").append(DbUtil.quoteLiteral(st.nextToken())).append("'").append(",");
			}
			// Drops the trailing comma left by the last token before the closing parenthesis is
			// added.
			valueBuilder.setLength(valueBuilder.length() - 1);
			valueBuilder.append(")");
		} else if(value instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> objList = (List<Object>) value;
			valueBuilder.append("(");
			for (Object obj : objList) {
				// List elements are rendered with toString, so numbers also end up as quoted
				// strings, e.g. [1, 2] becomes ('1','2').
				valueBuilder.append("'").append(DbUtil.quoteLiteral(obj.toString())).append("'").append(",");
			}
			valueBuilder.setLength(valueBuilder.length() - 1);
			valueBuilder.append(")");
		} else if(value instanceof Object[]) {
			Object[] objList = (Object[]) value;
			valueBuilder.append("(");
			for (Object obj : objList) {
				valueBuilder.append("'").append(DbUtil.quoteLiteral(obj.toString())).append("'").append(",");
			}
			valueBuilder.setLength(valueBuilder.length() - 1);
			valueBuilder.append(")");
		} else {
			// Any value that is not a String, List or array is rejected here, which aborts the
			// constructor.
			throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(), StateEnum.ERROR_DATA_NOT_STRING_ETC.getText());
		}

		return valueBuilder.toString();
	}

	/**
	 * @param field 字段名
	 * @param value 转化字段值
	 * @return
	 * @descript 将“IN”对应SQL条件转化为对应多个条件SQL
	 */
	private String getInsteadInValueSql(String field, Object value) {
		if(BeanUtils.isEmpty(value)) {
			return "";
		}
		StringBuilder sqlSegment = new StringBuilder();
		// Equality terms are joined with OR so the result matches the IN semantics without using
		// the IN keyword.
		String relation = FieldRelation.OR.value();
		if(value instanceof String) {
			sqlSegment.append("(");
			StringTokenizer st = new StringTokenizer(value.toString(), ",");
			while (st.hasMoreTokens()) {
				// Each term is " field = 'x' " followed by the relation text; with field f and
				// "a,b" the loop builds "( f = 'a' OR f = 'b' OR" using OR for
				// FieldRelation.OR.value().
				sqlSegment.append(" ").append(field).append(" = ").append("'").append(DbUtil.quoteLiteral(st.nextToken())).append("' ").append(relation);
			}
			// Removes only the final relation text, keeping the space before it, so the example
			// ends as "( f = 'a' OR f = 'b' )".
			sqlSegment.setLength(sqlSegment.length() - relation.length());
			sqlSegment.append(")");
		} else if(value instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> objList = (List<Object>) value;
			sqlSegment.append("(");
			for (Object obj : objList) {
				sqlSegment.append(" ").append(field).append(" = ").append("'").append(DbUtil.quoteLiteral(obj.toString())).append("' ").append(relation);
			}
			sqlSegment.setLength(sqlSegment.length() - relation.length());
			sqlSegment.append(")");
		} else if(value instanceof Object[]) {
			Object[] objList = (Object[]) value;
			sqlSegment.append("(");
			for (Object obj : objList) {
				sqlSegment.append(" ").append(field).append(" = ").append("'").append(DbUtil.quoteLiteral(obj.toString())).append("' ").append(relation);
			}
			sqlSegment.setLength(sqlSegment.length() - relation.length());
			sqlSegment.append(")");
		} else {
			throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(), StateEnum.ERROR_DATA_NOT_STRING_ETC.getText());
		}

		return sqlSegment.toString();
	}

	/**
	 * @param field 字段名
	 * @param value 转化字段值
	 * @return
	 * @descript 将“NOTIN”对应SQL条件转化为对应多个条件SQL
	 */
	private String getInsteadNotInValueSql(String field, Object value) {
		if(BeanUtils.isEmpty(value)) {
			return "";
		}
		StringBuilder sqlSegment = new StringBuilder();
		// The negated form joins "!=" terms with AND, so a row passes only if it differs from
		// every listed value.
		String relation = FieldRelation.AND.value();
		if(value instanceof String) {
			sqlSegment.append("(");
			StringTokenizer st = new StringTokenizer(value.toString(), ",");
			while (st.hasMoreTokens()) {
				sqlSegment.append(" ").append(field).append(" != ").append("'").append(DbUtil.quoteLiteral(st.nextToken())).append("' ").append(relation);
			}
			sqlSegment.setLength(sqlSegment.length() - relation.length());
			sqlSegment.append(")");
		} else if(value instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> objList = (List<Object>) value;
			sqlSegment.append("(");
			for (Object obj : objList) {
				sqlSegment.append(" ").append(field).append(" != ").append("'").append(DbUtil.quoteLiteral(obj.toString())).append("' ").append(relation);
			}
			sqlSegment.setLength(sqlSegment.length() - relation.length());
			sqlSegment.append(")");
		} else if(value instanceof Object[]) {
			Object[] objList = (Object[]) value;
			sqlSegment.append("(");
			for (Object obj : objList) {
				sqlSegment.append(" ").append(field).append(" != ").append("'").append(DbUtil.quoteLiteral(obj.toString())).append("' ").append(relation);
			}
			sqlSegment.setLength(sqlSegment.length() - relation.length());
			sqlSegment.append(")");
		} else {
			throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(), StateEnum.ERROR_DATA_NOT_STRING_ETC.getText());
		}

		return sqlSegment.toString();
	}

	/**
	 * 返回参数名，未设置时取字段名
	 */
	public String getParam() {
		// Falls back to the field name and stores it in param; getSql reads the param field
		// directly, so this fallback only reaches getSql if this getter was called earlier.
		if (StringUtil.isEmpty(param)) {
			this.param = field;
		}
		return param;
	}

	private String getValueStr() {
		// Returns null when no value is set; callers in getSql pass the result on without
		// checking.
		return Objects.isNull(value) ? null : value.toString();
	}

	/**
	 * 取得SQL表达式
	 */
	public String getSql() {
		// A missing operator is stored as EQUAL, so the field keeps that operator after the first
		// call.
		if (compare == null) {
			compare = QueryOP.EQUAL;
		}
		// 特殊字符过滤
		special();

		String fieldParam;
		if (StringUtil.isEmpty(param)) {
			fieldParam = "";
		} else {
			// Only the part after the first dot names the placeholder, e.g. param "t.name" gives
			// "#{name}"; the dot is not in the default filter pattern, so it survives special().
			if (param.indexOf(".") > -1) {
				fieldParam = "#{" + param.substring(param.indexOf(".") + 1) + "}";
			} else {
				fieldParam = "#{" + param + "}";
			}
		}
		StringBuilder sql = new StringBuilder(this.field);

		// Cuts the field at its last "^", e.g. "name^S" becomes "name"; the default filter pattern
		// already removes "^", so this only matters when filtering is off or a custom pattern
		// keeps it.
		if(sql.lastIndexOf("^") != -1) {
			int lastIndex = sql.lastIndexOf("^");
			String tempSql = sql.substring(0, lastIndex);
			sql.setLength(0);
			sql.append(tempSql);
		}

		if (QueryOP.EQUAL.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.EQUAL.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.LESS.equals(compare)) {
			// For PostgreSQL numeric comparisons the placeholder may be wrapped in to_number with
			// a format derived from the current value.
			fieldParam = colIsNumComparePostgres(fieldParam, getValueStr(), this.dbtype, this.coltype);
			sql.append(" ");
			sql.append(QueryOP.LESS.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.LESS_EQUAL.equals(compare)) {
			fieldParam = colIsNumComparePostgres(fieldParam, getValueStr(), this.dbtype, this.coltype);
			sql.append(" ");
			sql.append(QueryOP.LESS_EQUAL.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.GREAT.equals(compare)) {
			fieldParam = colIsNumComparePostgres(fieldParam, getValueStr(), this.dbtype, this.coltype);
			sql.append(" ");
			sql.append(QueryOP.GREAT.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.GREAT_EQUAL.equals(compare)) {
			fieldParam = colIsNumComparePostgres(fieldParam, getValueStr(), this.dbtype, this.coltype);
			sql.append(" ");
			sql.append(QueryOP.GREAT_EQUAL.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.NOT_EQUAL.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.NOT_EQUAL.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.LEFT_LIKE.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.LEFT_LIKE.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.NOT_LEFT_LIKE.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.NOT_LEFT_LIKE.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.RIGHT_LIKE.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.RIGHT_LIKE.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.NOT_RIGHT_LIKE.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.NOT_RIGHT_LIKE.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.LIKE.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.LIKE.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.NOTLIKE.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.NOTLIKE.op());
			sql.append(" ");
			sql.append(fieldParam);
		} else if (QueryOP.IS_EMPTY.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.IS_EMPTY.op());
			sql.append(" ");
		} else if (QueryOP.NOTEMPTY.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.NOTEMPTY.op());
			sql.append(" ");
		} else if (QueryOP.IS_NULL.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.IS_NULL.op());
			sql.append(" ");
		} else if (QueryOP.NOTNULL.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.NOTNULL.op());
			sql.append(" ");
		} else if (QueryOP.IN.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.IN.op());
			sql.append(" ");
			// Appends the prebuilt "('a','b')" text from parseValue rather than a placeholder, so
			// the list is inlined as literals.
			sql.append(value);
		} else if (QueryOP.NOTIN.equals(compare)) {
			sql.append(" ");
			sql.append(QueryOP.NOTIN.op());
			sql.append(" ");
			sql.append(value);
		} else if (QueryOP.INSTEAD_IN.equals(compare) || QueryOP.INSTEAD_NOTIN.equals(compare)) {
			// Discards the field prefix because the value already holds the complete condition,
			// field name included.
			sql.setLength(0);
			sql.append(getValueStr());
		} else if (QueryOP.BETWEEN.equals(compare)) {
			// BETWEEN builds its own leading and trailing spaces and inlines both bounds as
			// literals.
			sql.append(getBetweenSql(false));
		} else if (QueryOP.NOTBETWEEN.equals(compare)) {
			sql.append(getBetweenSql(true));
		} else {
			sql.append(" ");
			sql.append(QueryOP.EQUAL.op());
			sql.append(" ");
			sql.append(fieldParam);
		}

		return sql.toString();
	}

	@Override
	public String getJdbcSql() {
		// Runs the full getSql, so the same filtering and mutation of field, param and value
		// happen here too.
		String sql = getSql();

		String fieldParam = null;
		if (StringUtil.isEmpty(param)) {
			fieldParam = "";
		} else if (param.indexOf(".") > -1) {
			// The braces and hash are escaped because replaceAll treats its first argument as a
			// regular expression.
			fieldParam = "\\#\\{" + param.substring(param.indexOf(".") + 1) + "\\}";
		} else {
			fieldParam = "\\#\\{" + param + "\\}";
		}

		if (StringUtil.isNotBlank(fieldParam)) {
			// For field "age" with param "age" and EQUAL, "age = #{age}" becomes "age = ?"; a
			// to_number wrapper keeps its format and only the placeholder inside it changes.
			return sql.replaceAll(fieldParam, "?");
		}

		// An empty param leaves the SQL unchanged, for example for IN or the null checks.
		return sql;
	}

	private String getBetweenSql(Boolean notBetween) {
		StringBuilder sqlBuilder = new StringBuilder();
		if(notBetween) {
			sqlBuilder.append(" not ");
		}
		sqlBuilder.append(" between ");
		// Only a List value produces bounds; any other value type leaves just the keyword, e.g. "
		// between  ".
		if(this.value instanceof List) {
			@SuppressWarnings("unchecked")
			List<Object> objList = (List<Object>) this.value;
			for (int i = 0; i < objList.size(); i++) {
				Object obj = objList.get(i);
				// " and " is placed before the second element only, so a two-element list gives "
				// between 'x' and 'y' " and any further elements follow with no separator.
				if(i == 1) {
					sqlBuilder.append(" and ");
				}
				if(obj instanceof Date) {
					// Dates are inlined in "yyyy-MM-dd HH:mm:ss" form; other objects go through
					// toString and DbUtil.quoteLiteral.
					String dateString = DateFormatUtil.format((Date) obj, "yyyy-MM-dd HH:mm:ss");
					sqlBuilder.append("'" + dateString + "'");
				} else {
					sqlBuilder.append("'" + DbUtil.quoteLiteral(obj.toString()) + "'");
				}
			}
		}
		sqlBuilder.append(" ");
		return sqlBuilder.toString();
	}

	@Override
	public String toString() {
		// Serialises the bean through JacksonUtil, so the output reflects the current, possibly
		// filtered, field, param and value.
		return JacksonUtil.toJsonString(this);
	}


	private void special() {
		// IN、NOT IN 等的值是已拼好的SQL（各值已转义），不再过滤、转义
		boolean sqlValue = QueryOP.IN.equals(compare) || QueryOP.NOTIN.equals(compare)
				|| QueryOP.INSTEAD_IN.equals(compare) || QueryOP.INSTEAD_NOTIN.equals(compare);
		// Name filtering is on unless the property "special.enable" is set to something other than
		// "true"; the pattern comes from "expression.special" or defaults to SPECIAL_SPACE.
		boolean specialEnable = Boolean.valueOf(AppUtil.getProperty("special.enable", "true"));
		if (specialEnable) {
			String special = AppUtil.getProperty("expression.special", SPECIAL_SPACE);
			boolean specialException = Boolean.valueOf(AppUtil.getProperty("expression.special.exception", "false"));
			boolean has = ReUtil.contains(special, field);
			// With "expression.special.exception" true a match throws instead of being stripped;
			// by default the characters are silently removed.
			if (has && specialException) {
				throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(), String.format(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText()));
			}

			if (logger.isDebugEnabled()) {
				logger.debug("查询条件字段自动过滤特殊字符==========>.");
				logger.debug("<========原字段{}.", field);
			}

			// Overwrites the stored field, so the stripped name is what later calls and toString
			// see.
			field = ReUtil.delAll(special, field);

			if (logger.isDebugEnabled()) {
				logger.debug("<========新字段{}.", field);
			}

			has = ReUtil.contains(special, param);
			if (has && specialException) {
				throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(), String.format(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText()));
			}

			if (logger.isDebugEnabled()) {
				logger.debug("查询条件Key自动过滤特殊字符==========>.");
				logger.debug("<========原Key{}.", param);
			}
			// param is filtered the same way so that the placeholder name produced in getSql only
			// contains allowed characters.
			param = ReUtil.delAll(special, param);

			if (logger.isDebugEnabled()) {
				logger.debug("<========新Key{}.", param);
			}
		}

		// Value filtering is off by default; when on it only touches plain String values that are
		// not prebuilt IN-style SQL, whose quotes and spaces it would otherwise remove.
		boolean specialValueEnable = Boolean.valueOf(AppUtil.getProperty("special.value.enable", "false"));
		if (specialValueEnable) {
			String special = AppUtil.getProperty("expression.special", SPECIAL_SPACE);
			boolean specialException = Boolean.valueOf(AppUtil.getProperty("expression.special.exception", "false"));
			if (this.value instanceof String && !sqlValue) {
				boolean has = ReUtil.contains(special, this.value.toString());
				if (has && specialException) {
					throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(), String.format(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText()));
				}


				if (logger.isDebugEnabled()) {
					logger.debug("查询条件自动过滤特殊字符==========>.");
					logger.debug("<========原参数{}.", this.value.toString());
				}
				this.value = ReUtil.delAll(special, this.value.toString());
				if (logger.isDebugEnabled()) {
					logger.debug("<========新参数{}.", this.value);
				}
			}
		}
		// Escaping needs "escape.enable" set to true and applies only to String values; the
		// escaped flag limits it to the first call.
		boolean escapeEnable = Boolean.valueOf(AppUtil.getProperty("escape.enable", "false"));
		// 只转义一次：每次取SQL都会经过这里
		if (escapeEnable && !escaped && !sqlValue && this.value instanceof String) {


			if (logger.isDebugEnabled()) {
				logger.debug("查询条件自动转义特殊字符=========>.");
				logger.debug("<==========原参数{}.", this.value);
			}
			this.value = ReUtil.escape(this.value.toString());
			this.escaped = true;
			if (logger.isDebugEnabled()) {
				logger.debug("<==========新参数{}.", this.value);
			}
		}
	}

	/**
	 * col is the placeholder text, not the column; only PostgreSQL with a non-empty coltype other
	 * than "D", "DL" or "DG" is wrapped.
	 */
	private static String colIsNumComparePostgres(String col, String val, String dbtype, String coltype) {
		if (StringUtil.isEmpty(dbtype) || !dbtype.equals("postgres")) {
			return col;
		}
		if (StringUtil.isEmpty(coltype) || "D".equals(coltype) || "DL".equals(coltype) || "DG".equals(coltype)) {
			return col;
		}

		String numericFormat = "";
		String[] vals = new String[0];
		// Splitting with limit -1 keeps empty parts, so a value containing a dot always yields at
		// least two parts and vals[1] exists.
		if (val.indexOf(".") != -1) {
			vals = val.split("\\.", -1);
		}
		if (vals.length > 0) {
			for (int i = 0; i < vals[0].length(); i++) {
				numericFormat += "9";
			}

			numericFormat += ".";

			// Each digit position becomes a 9, e.g. "12.5" gives "99.9" and the result
			// "to_number(#{p},'99.9')"; a dotless "123" gives '999'.
			for (int i = 0; i < vals[1].length(); i++) {
				numericFormat += "9";
			}
		} else {
			for (int i = 0; i < val.length(); i++) {
				numericFormat += "9";
			}
		}
		return "to_number(" + col + ",'" + numericFormat + "')";

	}

	public Object getOriginValue() {
		// For the four IN-style operators value holds generated SQL, so the caller's original
		// input kept in realValue is returned instead.
		if(QueryOP.IN.equals(compare) || QueryOP.NOTIN.equals(compare)
			|| QueryOP.INSTEAD_IN.equals(compare) || QueryOP.INSTEAD_NOTIN.equals(compare)) {
			return this.realValue;
		}

		return this.value;
	}
}
