/*
 * Validator contract for raw Map rows, parallel to IValidator but with a JdbcTemplate in place of
 * a repository and no default single-object validate. validate checks a batch and returns the
 * collected errors, and the other members expose settings, unique-value tracking and existence
 * checks.
 */
package com.lc.ibps.base.framework.validation.map;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Map 验证器接口。
 *
 * @param <T> 验证类型
 */
@SuppressWarnings("rawtypes")
public interface IMapValidator<T> {

	MapValidationErrors validate(List<Map> dataMaps);

	void processAfterInvoke();

	T getValidation();

	void setValidation(T validation);

	boolean isSkipValidation();

	String getFullEntityName();

	void setFullEntityName(String fullEntityName);

	void createUniqueValueMap();

	Map<String, Long> getUniqueValueMap();

	Set<String> getContextUniqueValueSet();

	void setContextUniqueValueSet(Set<String> set);

	Boolean getSingleUniqueValue();

	JdbcTemplate getJdbcTemplate();

	boolean isUpdate();

	Function<Object, Boolean> getExistInDBExecutionForInsert();

	Function<Object, Boolean> getExistInDBExecutionForUpdate();

	String getUniqueValueMapKey();
}
