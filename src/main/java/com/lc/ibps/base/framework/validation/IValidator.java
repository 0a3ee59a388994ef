/*
 * Validator contract for entity objects. validate checks a batch and returns the collected errors,
 * while the other members expose the validation settings, the unique-value tracking maps and the
 * repository-backed existence checks used on insert and update.
 */
package com.lc.ibps.base.framework.validation;

import com.lc.ibps.base.framework.repository.IRepository;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * 验证器接口。
 *
 * @param <T> 验证类型
 */
public interface IValidator<T> {

	/**
	 * 验证对象：集合按其元素验证，其他作为单个元素验证。
	 * @param dataObject
	 * @return
	 */
	@SuppressWarnings("unchecked")
	default ValidationErrors validate(Object dataObject) {
		// Only a List is unpacked. Any other object, including a Set or null, is wrapped as a
		// single element.
		return validate(dataObject instanceof List ? (List<Object>) dataObject : Collections.singletonList(dataObject));
	}

	ValidationErrors validate(List<Object> dataObjects);

	void processAfterInvoke();

	T getValidation();

	IValidator<T> setValidation(T validation);

	boolean isSkipValidation();

	IValidator<T> setSkipValidation();

	String getFullEntityName();

	void setFullEntityName(String fullEntityName);

	void createUniqueValueMap();

	Map<String, Long> getUniqueValueMap();

	Set<String> getContextUniqueValueSet();

	void setContextUniqueValueSet(Set<String> set);

	Boolean getSingleUniqueValue();

	IRepository getRepository();

	boolean isUpdate();

	boolean isTenantUnique();

	Function<Object, Boolean> getExistInDBExecutionForInsert();

	Function<Object, Boolean> getExistInDBExecutionForUpdate();

	String getUniqueValueMapKey();
}
