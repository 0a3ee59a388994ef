/*
 * Describes one uniqueness rule for a table: the table, its primary-key column, a name and full
 * name, the columns whose values must be unique, and optional query filters. Every constructor
 * funnels into the six-argument one, which asserts that table, key, name and full name are
 * non-null. When no unique columns are given, it falls back to the primary key alone. The
 * create*Error methods build Spring ObjectErrors with localized messages. Each error carries a
 * back-reference to this rule, so the handler that receives it can tell which rule failed.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.collection.CollectionUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.core.util.I18nUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.model.DefaultColumn;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.validation.ObjectError;

public class MapUniquePropertyValidation implements MapValidation {

	/**
	 * Shared static column "id"/"id_" used whenever a caller passes no primary-key column.
	 */
	private static Column defaultPkProperty = new DefaultColumn("id", "id_", "主键");

	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, String name, String fullName, Column... uniqueProperties) {
		return new MapUniquePropertyValidation(table, name, fullName, uniqueProperties);
	}

	/**
	 * Goes through the constructor that substitutes defaultPkProperty, so no key column is taken
	 * here.
	 */
	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new MapUniquePropertyValidation(table, name, fullName, uniqueProperties, filterProperties);
	}

	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		// A null pkProperty is replaced by defaultPkProperty before the constructor's non-null
		// assertion runs.
		return new MapUniquePropertyValidation(table, pkProperty == null ? defaultPkProperty : pkProperty, name, fullName, uniqueProperties);
	}

	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, Column[] uniqueProperties, QueryField[] filterProperties) {
		// Both arrays are wrapped with Arrays.asList, so a null filterProperties array throws
		// there rather than giving an empty filter list.
		return new MapUniquePropertyValidation(table, pkProperty == null ? defaultPkProperty : pkProperty, name, fullName, Arrays.asList(uniqueProperties), Arrays.asList(filterProperties));
	}

	public static MapUniquePropertyValidation createMapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new MapUniquePropertyValidation(table, pkProperty == null ? defaultPkProperty : pkProperty, name, fullName, uniqueProperties, filterProperties);
	}

	/**
	 * Leaves table, key, name and full name null and both lists empty, for setter-based setup.
	 */
	public MapUniquePropertyValidation() {

	}

	public MapUniquePropertyValidation(Table table, String name, String fullName, Column... uniqueProperties) {
		this(table, defaultPkProperty, name, fullName, uniqueProperties);
	}

	public MapUniquePropertyValidation(Table table, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		this(table, defaultPkProperty, name, fullName, uniqueProperties, filterProperties);
	}

	public MapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		// Passes null filters, so the filter list stays empty.
		this(table, pkProperty, name, fullName, Arrays.asList(uniqueProperties), null);
	}

	public MapUniquePropertyValidation(Table table, Column pkProperty, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		Assert.notNull(table, StateEnum.ERROR_PARAMETER_TABLE_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_TABLE_REQUIRED.getCode());
		Assert.notNull(pkProperty, StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED.getCode());
		Assert.notNull(name, StateEnum.ERROR_PARAMETER_NAME_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_NAME_REQUIRED.getCode());
		Assert.notNull(fullName, StateEnum.ERROR_PARAMETER_FULLNAME_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_FULLNAME_REQUIRED.getCode());
		setTable(table);
		setPkProperty(pkProperty);
		setName(name);
		setFullName(fullName);
		// With no unique columns the key column becomes the only one, e.g. a call with no columns
		// and the default key checks uniqueness on "id".
		if (BeanUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(pkProperty);
		} else {
			// Added as given, without the duplicate removal addUniqueProperty applies.
			this.uniqueProperties.addAll(uniqueProperties);
		}

		if (BeanUtils.isNotEmpty(filterProperties)) {
			this.filterProperties.addAll(filterProperties);
		}
	}

	private String name;
	private String fullName;
	private Table table;
	private Column pkProperty;
	/**
	 * Both lists start empty and are appended to, so only setFilterProperties can make one null.
	 */
	private List<Column> uniqueProperties = new ArrayList<Column>();
	private List<QueryField> filterProperties = new ArrayList<QueryField>();

	/**
	 * Builds a "'comment'='value'" pair for each unique column that is not skipped and has a
	 * non-empty value in dataMap, looked up by attribute code. With columns Code=A1 and Name
	 * skipped, the pairs are just "'Code'='A1'". The pairs are joined with commas and placed,
	 * after the table comment, into the localized "already exists" format. An empty column list
	 * throws BaseException instead.
	 */
	public ObjectError createUniquePropertyConcurrentError(Map dataMap, List<Column> uniqueProperties) {
		Assert.notNull(dataMap, StateEnum.ERROR_PARAMETER_DATAMAP_REQUIRED.getText(), StateEnum.ERROR_PARAMETER_DATAMAP_REQUIRED.getCode());
		if (Collections.isEmpty(uniqueProperties)) {
			throw new BaseException(StateEnum.ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED.getCode(), String.format(StateEnum.ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED.getText()));
		}
		List<String> uniqueValueList = new ArrayList<String>();
		Object value;
		String msg;
		String valueI18n;
		for (Column uniqueProperty : uniqueProperties) {
			if (uniqueProperty.isSkip()) {
				continue;
			}
			value = dataMap.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			// The value's text is passed through I18nUtil.getMessage before it is shown, so stored
			// message keys can appear localized.
			valueI18n = I18nUtil.getMessage(value.toString());
			msg = "'" + uniqueProperty.getComment() + "'='" + valueI18n + "'";
			uniqueValueList.add(msg);
		}
		String format = I18nUtil.getMessage(StateEnum.ERROR_DATA_TABLE_ALREADY_EXISTS.getText());
		// The format gets two arguments: the table comment first, then the joined pairs.
		String errorMessage = String.format(format, getTable().getComment(), StringUtil.join(uniqueValueList, ","));
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(), errorMessage);
		// The outer class can set the nested error's private field directly; the handler reads it
		// back through getValidation.
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public ObjectError createUniquePropertyMultipleError(Map dataMap) {
		// Uses every configured unique column, not a caller-chosen subset.
		return createUniquePropertyConcurrentError(dataMap, uniqueProperties);
	}

	public ObjectError createUniquePropertyExistError(Map dataMap, List<Column> uniqueProperties) {
		// Produces the same message as the concurrent case; only the caller's choice of columns
		// differs.
		return createUniquePropertyConcurrentError(dataMap, uniqueProperties);
	}

	/**
	 * This and the three factories below carry only a fixed localized message naming the missing
	 * component, with no data values.
	 */
	public ObjectError createJdbcTemplateNullError() {
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(), I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_REPOSITORY_NUll.getText()));
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public ObjectError createFromDBExecutionNullError() {
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(), I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_FROMDBEXCUTION_NUll.getText()));
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public ObjectError createExistInDBExecutionForInsertNullError() {
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(), I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_EXISTINDBEXECUTIONFORINSERT_NUll.getText()));
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public ObjectError createExistInDBExecutionForUpdateNullError() {
		MapUniquePropertyObjectError uniquePropertyObjectError = new MapUniquePropertyObjectError(getName(), I18nUtil.getMessage(StateEnum.ERROR_FUNCTION_EXISTINDBEXECUTIONFORUPDATE_NUll.getText()));
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	public List<Column> getUniqueProperties() {
		return uniqueProperties;
	}

	/**
	 * Appends to the current list rather than replacing it; null or empty input is ignored.
	 */
	public void setUniqueProperties(List<Column> uniqueProperties) {
		if (CollectionUtil.isNotEmpty(uniqueProperties)) {
			this.uniqueProperties.addAll(uniqueProperties);
		}
	}

	public List<QueryField> getFilterProperties() {
		return filterProperties;
	}

	public void setFilterProperties(List<QueryField> filterProperties) {
		// Replaces the list outright, unlike setUniqueProperties, and accepts null.
		this.filterProperties = filterProperties;
	}

	public void addUniqueProperty(Column uniqueProperty) {
		// Remove-then-add moves an equal column already present to the end instead of listing it
		// twice; equality follows Column.equals.
		if (BeanUtils.isNotEmpty(uniqueProperty)) {
			uniqueProperties.remove(uniqueProperty);
			uniqueProperties.add(uniqueProperty);
		}
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Column getPkProperty() {
		return pkProperty;
	}

	public void setPkProperty(Column pkProperty) {
		this.pkProperty = pkProperty;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * ObjectError carrying the rule that produced it; its validation field is set only by the
	 * factory methods above.
	 */
	public static class MapUniquePropertyObjectError extends ObjectError implements IMapValidationObjectError<MapUniquePropertyValidation> {
		private static final long serialVersionUID = 4423255856494644964L;

		private MapUniquePropertyValidation validation;

		public MapUniquePropertyObjectError(String objectName, String errorMessage) {
			super(objectName, errorMessage);
		}

		@Override
		public MapUniquePropertyValidation getValidation() {
			return validation;
		}
	}
}
