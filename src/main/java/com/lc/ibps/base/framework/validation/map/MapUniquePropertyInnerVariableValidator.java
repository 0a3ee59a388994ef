/*
 * Holds the state of one unique-property check in plain instance fields, so an instance serves one
 * validation at a time. The caller fills in the entity name, JDBC template, validation rule and
 * existence-check functions through the setters. It then calls createUniqueValueMap to bind the
 * map the collection manager returns for genValueMapKey(). The values a check records go into that
 * map, and their keys go into the context set. clearContext removes exactly those keys from the
 * map and then nulls the per-check fields. A new createUniqueValueMap call is needed before
 * getUniqueValueMap works again.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.lang.Assert;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class MapUniquePropertyInnerVariableValidator extends AbstractMapUniquePropertyValidator {

	private static final Logger logger = LoggerFactory.getLogger(MapUniquePropertyInnerVariableValidator.class);

	/**
	 * Built from the simple class name, giving
	 * "$MapUniquePropertyInnerVariableValidator$VALUEMAP", which differs from the key of the
	 * thread-local validator.
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + MapUniquePropertyInnerVariableValidator.class.getSimpleName() + "$VALUEMAP";

	public MapUniquePropertyInnerVariableValidator(IConcurrentCollectionManager collectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
		super(collectionManager, jdbcTemplateProvider);
	}

	private JdbcTemplate jdbcTemplate;
	/**
	 * Null until createUniqueValueMap runs, and null again after clearContext.
	 */
	private Map<String, Long> uniqueValueMap;
	/**
	 * Keys this check added to uniqueValueMap; clearContext uses it to remove only those entries.
	 */
	private Set<String> contextUniqueValueSet;
	private MapUniquePropertyValidation validation;
	/**
	 * Any non-blank value means skip; setSkipValidation stores "0" and removeSkipValidation nulls
	 * it. clearContext leaves it unchanged.
	 */
	private String isSkip;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	@Override
	public Map<String, Long> getUniqueValueMap() {
		// Fails through hutool's Assert with the StateEnum text as the message template when
		// createUniqueValueMap has not run or clearContext has reset the map.
		Assert.notNull(uniqueValueMap, StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getText(), StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getCode(), getFullEntityName());
		return uniqueValueMap;
	}

	@Override
	public void createUniqueValueMap() {
		this.uniqueValueMap = this.collectionManager.getMap(genValueMapKey());
	}

	@Override
	public Set<String> getContextUniqueValueSet() {
		return contextUniqueValueSet;
	}

	@Override
	public void setContextUniqueValueSet(Set<String> set) {
		this.contextUniqueValueSet = set;
	}

	@Override
	public MapUniquePropertyValidation getValidation() {
		return validation;
	}

	@Override
	public void setValidation(MapUniquePropertyValidation validation) {
		this.validation = validation;
	}

	@Override
	public boolean isSkipValidation() {
		return StringUtil.isNotBlank(isSkip);
	}

	public void setSkipValidation() {
		this.isSkip = "0";
	}

	public void removeSkipValidation() {
		this.isSkip = null;
	}

	/**
	 * clearContext does not reset this flag, so its value carries over to the next check on this
	 * instance.
	 */
	private Boolean singleUniqueValue = false;

	@Override
	public Boolean getSingleUniqueValue() {
		// Null is read as false, so setSingleUniqueValue(null) behaves like false.
		return Optional.ofNullable(this.singleUniqueValue).orElse(false);
	}

	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue = singleUniqueValue;
	}

	private Boolean isUpdate = false;
	private String fullEntityName;
	private Function<Object, Boolean> existInDBExecutionForInsert;
	private Function<Object, Boolean> existInDBExecutionForUpdate;

	@Override
	public boolean isUpdate() {
		// clearContext sets isUpdate to null, which this reports as false.
		return Optional.ofNullable(isUpdate).orElse(false);
	}

	public void setUpdate(Boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	@Override
	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName = fullEntityName;
	}

	@Override
	public String getFullEntityName() {
		return this.fullEntityName;
	}

	@Override
	public Function<Object, Boolean> getExistInDBExecutionForInsert() {
		return existInDBExecutionForInsert;
	}

	public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecution) {
		this.existInDBExecutionForInsert = existInDBExecution;
	}

	@Override
	public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
		return existInDBExecutionForUpdate;
	}

	public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate = existInDBExecutionForUpdate;
	}

	@Override
	public void clearContext() {
		super.clearContext();
		// Entries are removed while uniqueValueMap is still set, because getUniqueValueMap asserts
		// non-null. Nulling the map first would make this loop fail.
		Set<String> contextUniqueValueSetValue = getContextUniqueValueSet();
		if (contextUniqueValueSetValue != null) {
			Iterator<String> ite = contextUniqueValueSetValue.iterator();
			while (ite.hasNext()) {
				String key = ite.next();
				// succ is the value that was removed, or null if the key was already gone; it is
				// only logged.
				Long succ = getUniqueValueMap().remove(key);
				if (logger.isDebugEnabled()) {
					logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getFullEntityName(), key, succ);
				}
			}
		}
		// From here on getUniqueValueMap fails until createUniqueValueMap is called again.
		uniqueValueMap = null;
		contextUniqueValueSet = null;
		validation = null;
		jdbcTemplate = null;
		isUpdate = null;
		fullEntityName = null;
		existInDBExecutionForInsert = null;
		existInDBExecutionForUpdate = null;
	}

	@Override
	public String getUniqueValueMapKey() {
		return UNIQUE_VALUE_MAP_KEY;
	}
}
