/*
 * Describes which columns of an entity must be unique together and builds the Spring ObjectError
 * reported when a value collides. The static factories and the shorter constructors all lead into
 * two full constructors, one taking an entity Class and one taking names directly. Both require a
 * primary-key column, and both use it as the only unique column when the unique list is empty;
 * overloads without a key column supply a shared "id"/"id_" column.
 * createUniquePropertyConcurrentError reads each unique column's value from the data object by
 * reflection and formats the values into a localized message. The other error builders either
 * delegate to it or wrap fixed text, and each error they return carries a reference back to this
 * validation.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ReflectUtil;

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
import com.lc.ibps.base.framework.validation.IValidationObjectError;
import com.lc.ibps.base.framework.validation.Validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.validation.ObjectError;

/**
 * 唯一属性验证输入参数
 *
 */
public class UniquePropertyValidation implements Validation {

	/**
	 * Static and shared by every instance built without an explicit key column; it maps attribute
	 * "id" to column "id_".
	 */
	private static Column defaultPkProperty = new DefaultColumn("id", "id_", "主键");
	private String name;						// 实体名称
	private String fullName;					// 完全限定名
	/**
	 * Also becomes the only unique column when a constructor receives no unique columns.
	 */
	private Column pkProperty;					// 修改时，若属性值未变，则不验证唯一属性值
	/**
	 * Appended to only by the constructors, setUniqueProperties and addUniqueProperty;
	 * getUniqueProperties hands out this same list, so changes made by callers land here.
	 */
	private List<Column> uniqueProperties = new ArrayList<Column>();	// 唯一属性数组
	/**
	 * Starts empty and constructors only add to it, while setFilterProperties swaps the reference
	 * and may leave it null.
	 */
	private List<QueryField> filterProperties = new ArrayList<>();	// 可以添加无需唯一性验证的一些属性（添加条件：只有属性值为空时才不验证）

	/**
	 * 创建{@link UniquePropertyValidation}
	 * @param entity
	 * @param uniqueProperties
	 * @return
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(Class entity, Column... uniqueProperties) {
		return new UniquePropertyValidation(entity, uniqueProperties);
	}
	
	/**
	 * 创建{@link UniquePropertyValidation}
	 * @param entity
	 * @param uniqueProperties
	 * @param filterProperties 可以添加无需唯一性验证的一些属性（添加条件：只有属性值为空时才不验证）
	 * @return
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(Class entity, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		// This overload has no key-column parameter, so it supplies defaultPkProperty.
		return new UniquePropertyValidation(defaultPkProperty, entity, uniqueProperties, filterProperties);
	}

	/**
	 * 创建{@link UniquePropertyValidation}
	 * @param pkProperty
	 * @param entity
	 * @param uniqueProperties
	 * @return
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(Column pkProperty, Class entity, Column... uniqueProperties) {
		return new UniquePropertyValidation(pkProperty, entity, uniqueProperties);
	}
	
	/**
	 * 创建{@link UniquePropertyValidation}
	 * @param pkProperty
	 * @param entity
	 * @param uniqueProperties
	 * @param filterProperties 可以添加无需唯一性验证的一些属性（添加条件：只有属性值为空时才不验证）
	 * @return
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(Column pkProperty, Class entity, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new UniquePropertyValidation(pkProperty, entity, uniqueProperties, filterProperties);
	}

	/**
	 * 传入完全限定名
	 * @param name
	 * @param fullName
	 * @param uniqueProperties
	 * @return
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(String name, String fullName, Column... uniqueProperties) {
		return new UniquePropertyValidation(name, fullName, uniqueProperties);
	}
	
	/**
	 * 传入完全限定名
	 * @param name
	 * @param fullName
	 * @param uniqueProperties
	 * @param filterProperties 可以添加无需唯一性验证的一些属性（添加条件：只有属性值为空时才不验证）
	 * @return
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new UniquePropertyValidation(defaultPkProperty, name, fullName, uniqueProperties, filterProperties);
	}
	
	/**
	 * 传入完全限定名
	 * @param pkProperty
	 * @param name
	 * @param fullName
	 * @param uniqueProperties
	 * @return
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		return new UniquePropertyValidation(pkProperty,name, fullName, uniqueProperties);
	}
	
	/**
	 * 传入完全限定名
	 * @param pkProperty
	 * @param name
	 * @param fullName
	 * @param uniqueProperties
	 * @param filterProperties 可以添加无需唯一性验证的一些属性（添加条件：只有属性值为空时才不验证）
	 * @return
	 */
	public static UniquePropertyValidation createUniquePropertyValidation(Column pkProperty, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		return new UniquePropertyValidation(pkProperty,name, fullName, uniqueProperties, filterProperties);
	}
	
	/**
	 * Leaves name, fullName and pkProperty null and both lists empty; error objects built
	 * afterwards then get a null object name.
	 */
	public UniquePropertyValidation() {
		
	}

	public UniquePropertyValidation(Class entity, Column... uniqueProperties) {
		this(defaultPkProperty, entity, uniqueProperties);
	}
	
	public UniquePropertyValidation(Class entity, List<Column> uniqueProperties) {
		this(defaultPkProperty, entity, uniqueProperties, null);
	}

	public UniquePropertyValidation(Column pkProperty, Class entity, Column... uniqueProperties) {
		// With no varargs the array is empty, so Arrays.asList yields an empty list and the full
		// constructor falls back to the key column.
		this(pkProperty, entity, Arrays.asList(uniqueProperties), null);
	}
	
	public UniquePropertyValidation(Column pkProperty, Class entity, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		Assert.notNull(pkProperty, StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED.getText(), 
				StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED.getCode());
		Assert.notNull(entity, StateEnum.ERROR_PARAMETER_ENTITY_REQUIRED.getText(), 
				StateEnum.ERROR_PARAMETER_ENTITY_REQUIRED.getCode());

		// The simple class name becomes the error object name, and the qualified name is kept
		// separately; for example, a class com.x.Order gives "Order" and "com.x.Order".
		setName(entity.getSimpleName());
		setFullName(entity.getName());
		setPkProperty(pkProperty);
		// A null or empty list makes the key column the single unique column; otherwise the given
		// columns are copied as they are, and the key column is included only if it is listed.
		if(BeanUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(pkProperty);
		} else {			
			this.uniqueProperties.addAll(uniqueProperties);
		}
		
		// Null or empty filter input leaves the initial empty list in place.
		if(BeanUtils.isNotEmpty(filterProperties)) {
			this.filterProperties.addAll(filterProperties);
		}
	}

	public UniquePropertyValidation(String name, String fullName, Column... uniqueProperties) {
		this(defaultPkProperty, name, fullName, uniqueProperties);
	}

	public UniquePropertyValidation(Column pkProperty, String name, String fullName, Column... uniqueProperties) {
		this(pkProperty, name, fullName, Arrays.asList(uniqueProperties), null);
	}
	
	public UniquePropertyValidation(Column pkProperty, String name, String fullName, List<Column> uniqueProperties, List<QueryField> filterProperties) {
		Assert.notNull(pkProperty, StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED.getText(), 
				StateEnum.ERROR_PARAMETER_PKPROPERTY_REQUIRED.getCode());
		Assert.notNull(name, StateEnum.ERROR_PARAMETER_NAME_REQUIRED.getText(), 
				StateEnum.ERROR_PARAMETER_NAME_REQUIRED.getCode());
		Assert.notNull(fullName, StateEnum.ERROR_PARAMETER_FULLNAME_REQUIRED.getText(), 
				StateEnum.ERROR_PARAMETER_FULLNAME_REQUIRED.getCode());

		// Unlike the Class-based constructor, name and fullName are taken verbatim, and both are
		// asserted non-null above.
		setName(name);
		setFullName(fullName);
		setPkProperty(pkProperty);
		if(BeanUtils.isEmpty(uniqueProperties)) {
			addUniqueProperty(pkProperty);
		} else {			
			this.uniqueProperties.addAll(uniqueProperties);
		}
		
		if(BeanUtils.isNotEmpty(filterProperties)) {
			this.filterProperties.addAll(filterProperties);
		}
	}
	
	/**
	 * 创建唯一属性约束错误对象
	 * @param dataObject 进行错误验证的属性值存储对象
	 * @param uniqueProperties 唯一属性集合
	 * @return
	 */
	public ObjectError createUniquePropertyConcurrentError(Object dataObject, List<Column> uniqueProperties) {
		Assert.notNull(dataObject, StateEnum.ERROR_PARAMETER_DATAOBJECT_REQUIRED.getText(), 
				StateEnum.ERROR_PARAMETER_DATAOBJECT_REQUIRED.getCode());
		// An empty column list is rejected with a BaseException instead of producing an error that
		// names no values.
		if(Collections.isEmpty(uniqueProperties)) {
			throw new BaseException(StateEnum.ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED.getCode(), String.format(StateEnum.ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED.getText()));
		}
		
		List<String> uniqueValueList = new ArrayList<String>();
		for(Column uniqueProperty : uniqueProperties) {
			// Columns flagged as skip never appear in the message.
			if(uniqueProperty.isSkip()) continue;
			
			// Reads the field named by the column's attribute code directly from the object by
			// reflection, not through a getter.
			Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
			// Empty values are left out, so if every column is skipped or empty, the joined text
			// is an empty string.
			if (BeanUtils.isEmpty(value)) continue;
			
			// The value's text is passed to I18nUtil.getMessage as a message key before it is
			// shown.
			String valueI18n = I18nUtil.getMessage(value.toString());
			// For a column commented "Code" holding "A01" this yields 'Code'='A01'; a second pair
			// for "Name" holding "X" joins as 'Code'='A01','Name'='X'.
			String msg = "'" + uniqueProperty.getComment() + "'='" + valueI18n + "'";
			uniqueValueList.add(msg);
		}
		
		// The joined pairs fill the single argument of the message registered under this class and
		// method key.
		String errorMessage =  I18nUtil.getMessage("com.lc.ibps.base.framework.validation.impl.UniquePropertyValidation.createUniquePropertyConcurrentError", new Object[] { StringUtil.join(uniqueValueList, ","), });

		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), errorMessage);
		// Set directly on the nested class's private field, which the outer class may access;
		// getValidation on the error then returns this instance.
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	/**
	 * 创建唯一属性验证的对象名称错误对象
	 * @param dataObject 进行错误验证的属性值存储对象
	 * @return
	 */
	public ObjectError createUniquePropertyMultipleError(Object dataObject) {
		// Uses every unique column of this validation instead of a subset chosen by the caller.
		return createUniquePropertyConcurrentError(dataObject, uniqueProperties);
	}

	/**
	 * 创建唯一性属性验证错误对象
	 * @param dataObject 进行错误验证的属性值存储对象
	 * @param uniqueProperties 唯一属性集合
	 * @return
	 */
	public ObjectError createUniquePropertyExistError(Object dataObject, List<Column> uniqueProperties) {
		// Produces the same message as the concurrent case; only the method name differs.
		return createUniquePropertyConcurrentError(dataObject, uniqueProperties);
	}

	/**
	 * 创建准备工作中，不存在Repository的错误对象
	 * @return
	 */
	public ObjectError createRepositoryNullError() {
		// Fixed English text that is not localized, with the entity name as the object name.
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), "Function "+"'"+"repository"+"'"+ " is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}
	/**
	 * 创建准备工作中，不存在"FromDBExecution"的错误对象
	 * @return
	 */
	public ObjectError createFromDBExecutionNullError() {
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), "Function "+"'"+"FromDBExecution"+"'"+ " is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}
	
	/**
	 * 创建准备工作中，不存在"ExistInDBExecutionForInsert"的错误对象
	 * @return
	 */
	public ObjectError createExistInDBExecutionForInsertNullError() {
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), "Function "+"'"+"ExistInDBExecutionForInsert"+"'"+ " is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}
	
	/**
	 * 创建准备工作中，不存在"ExistInDBExecutionForUpdate"的错误对象
	 * @return
	 */
	public ObjectError createExistInDBExecutionForUpdateNullError() {
		UniquePropertyObjectError uniquePropertyObjectError = new UniquePropertyObjectError(getName(), "Function "+"'"+"ExistInDBExecutionForUpdate"+"'"+ " is null.");
		uniquePropertyObjectError.validation = this;
		return uniquePropertyObjectError;
	}

	/**
	 * <pre>
	 * 获取可以添加无需唯一性验证的一些属性（添加条件：只有属性值为空时才不验证）
	 * </pre>
	 * @return
	 */
	public List<QueryField> getFilterProperties() {
		return filterProperties;
	}
	/**
	 * <pre>
	 * 设置可以添加无需唯一性验证的一些属性（添加条件：只有属性值为空时才不验证）
	 * </pre>
	 * @param filterProperties
	 */
	public void setFilterProperties(List<QueryField> filterProperties) {
		this.filterProperties = filterProperties;
	}

	public List<Column> getUniqueProperties() {
		return uniqueProperties;
	}

	public void setUniqueProperties(List<Column> uniqueProperties) {
		// Appends instead of replacing and ignores null or empty input, so repeated calls
		// accumulate columns.
		if(CollectionUtil.isNotEmpty(uniqueProperties)) {			
			this.uniqueProperties.addAll(uniqueProperties);
		}
	}
	
	/**
	 * 增加唯一属性
	 * @param uniqueProperty
	 */
	public void addUniqueProperty(Column uniqueProperty) {
		if(BeanUtils.isNotEmpty(uniqueProperty)) {
			// Removing first keeps at most one equal column, as judged by Column's equals, and
			// moves it to the end of the list.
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

	/**
	 * A Spring ObjectError that also exposes the validation that produced it; validation stays
	 * null unless the outer class sets it.
	 */
	public static class UniquePropertyObjectError extends ObjectError implements IValidationObjectError<UniquePropertyValidation> {
		private static final long serialVersionUID = 4423255856494644964L;
		private UniquePropertyValidation validation;

		public UniquePropertyObjectError(String objectName, String errorMessage) {
			super(objectName, errorMessage);
		}

		@Override
		public UniquePropertyValidation getValidation() {
			return validation;
		}
	}
}
