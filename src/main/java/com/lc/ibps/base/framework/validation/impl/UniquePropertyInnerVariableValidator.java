/*
 * Holds the state of one unique-key validation run in plain instance fields, so a single instance
 * carries just one context at a time, and every caller using that instance reads and overwrites
 * the same values. createUniqueValueMap fetches the value map from the collection manager under
 * the key built by genValueMapKey, and getUniqueValueMap refuses to return it until that has
 * happened. The setters fill in the repository, validation and existence functions for the run.
 * clearContext then deletes this run's keys from the map and drops those references.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.Assert;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 唯一键验证(内部变量方式实现，默认多租户为否)
 */
public class UniquePropertyInnerVariableValidator extends AbstractUniquePropertyValidator {

	private static final Logger logger = LoggerFactory.getLogger(UniquePropertyInnerVariableValidator.class);
	/**
	 * Built from the simple class name, giving "$UniquePropertyInnerVariableValidator$VALUEMAP",
	 * which differs from the key the thread-local validator returns from getUniqueValueMapKey.
	 */
	private final static String UNIQUE_VALUE_MAP_KEY = "$" + UniquePropertyInnerVariableValidator.class.getSimpleName() + "$VALUEMAP";

	/**
	 * 构造器
	 * 
	 * @param collectionManager
	 */
	public UniquePropertyInnerVariableValidator(IConcurrentCollectionManager collectionManager) {
		super(collectionManager);
	}

	/**
	 * Null until createUniqueValueMap runs and again after clearContext; getUniqueValueMap throws
	 * through Assert while it is null, naming the entity in the error.
	 */
	private Map<String, Long> uniqueValueMap = null;
	/**
	 * Keys recorded during the current run; clearContext removes each of them from uniqueValueMap
	 * before dropping this reference.
	 */
	private Set<String> contextUniqueValueSet = null;
	private UniquePropertyValidation validation = null;
	private String isSkip = null;

	@Override
	public Map<String, Long> getUniqueValueMap() {
		Assert.notNull(uniqueValueMap, StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getText(), StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getCode(), getFullEntityName());
		return uniqueValueMap;
	}

	@Override
	public void createUniqueValueMap() {
		// Replaces any previously held map reference; it must run before getUniqueValueMap, and
		// before clearContext whenever a context set has been stored, because both go through the
		// assertion.
		uniqueValueMap = collectionManager.getMap(genValueMapKey());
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
	public UniquePropertyValidation getValidation() {
		return validation;
	}

	@Override
	public UniquePropertyInnerVariableValidator setValidation(UniquePropertyValidation validation) {
		this.validation = validation;
		return this;
	}

	@Override
	public boolean isSkipValidation() {
		// Any non-blank marker counts as skip; null after construction or after
		// removeSkipValidation means validate.
		return StringUtil.isNotBlank(isSkip);
	}
	@Override
	public UniquePropertyInnerVariableValidator setSkipValidation() {
		this.isSkip = "0";
		return this;
	}
	/**
	 * clearContext leaves isSkip untouched, so this is the only way to turn skipping back off on
	 * this instance.
	 */
	public void removeSkipValidation() {
		this.isSkip = null;
	}

	/**
	 * @return the singleUniqueValue
	 */
	private Boolean singleUniqueValue = false;
	@Override
	public Boolean getSingleUniqueValue() {
		// The setter accepts null, and null reads as false here, as it does in isUpdate and
		// isTenantUnique.
		return Optional.ofNullable(singleUniqueValue).orElse(false);
	}

	/**
	 * @param singleUniqueValue the singleUniqueValue to set
	 */
	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue = singleUniqueValue;
	}

	/**
	 * @return the isUpdate
	 */
	private Boolean isUpdate = false;
	@Override
	public boolean isUpdate() {
		return Optional.ofNullable(isUpdate).orElse(false);
	}

	/**
	 * @param value the isUpdate to set
	 */
	public void setUpdate(Boolean value) {
		this.isUpdate = value;
	}

	private Boolean isTenantUnique = false;
	@Override
	public boolean isTenantUnique() {
		return Optional.ofNullable(isTenantUnique).orElse(false);
	}
	
	public void setTenantUnique(Boolean value) {
		this.isTenantUnique = value;
	}

	private String fullEntityName;

	@Override
	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName = fullEntityName;
	}
	@Override
	public String getFullEntityName() {
		return fullEntityName;
	}

	/**
	 * The repository
	 */
	private IRepository repository;
	@Override
	public IRepository getRepository() {
		return repository;
	}
	public void setRepository(IRepository repository) {
		this.repository = repository;
	}

	/**
	 * The existInDBExecutionForInsert
	 */
	private Function<Object, Boolean> existInDBExecutionForInsert;
	@Override
	public Function<Object, Boolean> getExistInDBExecutionForInsert() {
		return existInDBExecutionForInsert;
	}
	/**
	 * @param existInDBExecutionForInsert the existInDBExecutionForInsert to set
	 */
	public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecutionForInsert) {
		this.existInDBExecutionForInsert = existInDBExecutionForInsert;
	}

	/**
	 * The existInDBExecutionForUpdate
	 */
	private Function<Object, Boolean> existInDBExecutionForUpdate;
	@Override
	public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
		return existInDBExecutionForUpdate;
	}
	
	/**
	 * @param existInDBExecutionForUpdate the existInDBExecutionForUpdate to set
	 */
	public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate = existInDBExecutionForUpdate;
	}
	
	@Override
	public void clearContext() {
		// Parent cleanup runs first, while the map and the context set are still held.
		super.clearContext();
		// 移除本次上下文产生的值
		Set<String> contextUniqueValueSetValue = getContextUniqueValueSet();
		if(contextUniqueValueSetValue != null) {
			Iterator<String> ite = contextUniqueValueSetValue.iterator();
			while(ite.hasNext()) {
				String key = ite.next();
				// getUniqueValueMap asserts that the map is present, so a stored context set
				// without a created map makes this step throw instead of skipping it.
				Long succ = getUniqueValueMap().remove(key);
				if(logger.isDebugEnabled()) {
					logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getFullEntityName(), key, succ);
				}
			}
		}
	
		// 移除外部提交的属性对象
		this.uniqueValueMap = null;
		this.contextUniqueValueSet = null;
		this.validation = null;
		this.repository = null;
		this.isUpdate = null;
		this.fullEntityName = null;
		this.existInDBExecutionForInsert = null;
		this.existInDBExecutionForUpdate = null;
	}
	
	/**
	 * 获取唯一性验证Map的Key
	 * @return
	 */
	@Override
	public String getUniqueValueMapKey() {
		return UNIQUE_VALUE_MAP_KEY;
	}
}
