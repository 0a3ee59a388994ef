/*
 * Holds the state of a unique-key validation run in ThreadLocal holders, so one validator instance
 * can serve several threads, each seeing only the map, context set, validation, repository and
 * existence functions it set itself. createUniqueValueMap stores, for the calling thread, the map
 * that the collection manager returns for genValueMapKey. clearContext deletes that thread's
 * recorded keys from the map and removes the thread's values. Pooled threads keep ThreadLocal
 * values until they are removed, so clearContext has to run at the end of each validation, on the
 * same thread that set them up.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.IRepository;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 唯一键验证(线程变量方式实现，默认多租户为否)
 */
public class UniquePropertyValidator extends AbstractUniquePropertyValidator {

	private static final Logger logger = LoggerFactory.getLogger(UniquePropertyValidator.class);
	/**
	 * Built from the simple class name, giving "$UniquePropertyValidator$VALUEMAP", which differs
	 * from the inner-variable validator's key.
	 */
	private final static String UNIQUE_VALUE_MAP_KEY = "$" + UniquePropertyValidator.class.getSimpleName() + "$VALUEMAP";

	/**
	 * 构造器
	 * 
	 * @param collectionManager
	 */
	public UniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
		super(collectionManager);
	}

	/**
	 * Each holder is empty for a thread until that thread sets it, so the getters return null or,
	 * for the Boolean flags, false.
	 */
	private ThreadLocal<Map<String, Long>> uniqueValueMap = new ThreadLocal<>();
	private ThreadLocal<Set<String>> contextUniqueValueSet = new ThreadLocal<>();
	private ThreadLocal<UniquePropertyValidation> validation = new ThreadLocal<>();
	private ThreadLocal<Boolean> singleUniqueValue = new ThreadLocal<>();
	private ThreadLocal<Boolean> isUpdate = new ThreadLocal<Boolean>();
	private ThreadLocal<Boolean> isTenantUnique = new ThreadLocal<Boolean>();
	private ThreadLocal<String> isSkip = new ThreadLocal<String>();
	private ThreadLocal<String> fullEntityName = new ThreadLocal<String>();
	
	/**
	 * The repository
	 */
	private ThreadLocal<IRepository> repository = new ThreadLocal<IRepository>();

	/**
	 * The existInDBExecutionForInsert
	 */
	private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForInsert = new ThreadLocal<Function<Object, Boolean>>();

	/**
	 * The existInDBExecutionForUpdate
	 */
	private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForUpdate = new ThreadLocal<Function<Object, Boolean>>();

	@Override
	public String getFullEntityName() {
		return fullEntityName.get();
	}

	@Override
	public void createUniqueValueMap() {
		// Only the calling thread sees the stored map; any other thread must call this itself.
		uniqueValueMap.set(collectionManager.getMap(genValueMapKey()));
	}

	@Override
	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName.set(fullEntityName);
	}

	@Override
	public Map<String, Long> getUniqueValueMap() {
		// There is no null check here, unlike the inner-variable validator, so this returns null
		// until createUniqueValueMap has run on this thread.
		return uniqueValueMap.get();
	}

	@Override
	public Set<String> getContextUniqueValueSet() {
		return contextUniqueValueSet.get();
	}
	@Override
	public void setContextUniqueValueSet(Set<String> set) {
		contextUniqueValueSet.set(set);
	}
	@Override
	public boolean isSkipValidation() {
		// Any non-blank value means skip; "0" matters only because it is non-blank.
		return StringUtil.isNotBlank(isSkip.get());
	}
	@Override
	public UniquePropertyValidator setSkipValidation() {
		isSkip.set("0");
		return this;
	}
	public void removeSkipValidation() {
		// clearContext does not remove isSkip, so a thread that turned skipping on keeps it until
		// this runs.
		isSkip.remove();
	}

	/**
	 * @return the singleUniqueValue
	 */
	@Override
	public Boolean getSingleUniqueValue() {
		// Null, whether never set or set explicitly, reads as false.
		return Optional.ofNullable(singleUniqueValue.get()).orElse(false);
	}

	/**
	 * @param singleUniqueValue the singleUniqueValue to set
	 */
	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue.set(singleUniqueValue);
	}

	/**
	 * @return the repository
	 */
	@Override
	public IRepository getRepository() {
		return repository.get();
	}

	/**
	 * @param repository the repository to set
	 */
	public void setRepository(IRepository repository) {
		this.repository.set(repository);
	}

	@Override
	public UniquePropertyValidation getValidation() {
		return validation.get();
	}

	@Override
	public UniquePropertyValidator setValidation(UniquePropertyValidation validation) {
		this.validation.set(validation);
		return this;
	}

	/**
	 * @return the isUpdate
	 */
	@Override
	public boolean isUpdate() {
		return Optional.ofNullable(isUpdate.get()).orElse(false);
	}

	public void setUpdate(Boolean value) {
		this.isUpdate.set(value);
	}

	@Override
	public boolean isTenantUnique() {
		return Optional.ofNullable(isTenantUnique.get()).orElse(false);
	}
	
	public void setTenantUnique(Boolean value) {
		this.isTenantUnique.set(value);
	}

	/**
	 * @return the existInDBExecutionForInsert
	 */
	@Override
	public Function<Object, Boolean> getExistInDBExecutionForInsert() {
		return existInDBExecutionForInsert.get();
	}

	/**
	 * @param existInDBExecutionForInsert the existInDBExecutionForInsert to set
	 */
	public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecutionForInsert) {
		this.existInDBExecutionForInsert.set(existInDBExecutionForInsert);
	}

	/**
	 * @return the existInDBExecutionForUpdate
	 */
	@Override
	public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
		return existInDBExecutionForUpdate.get();
	}

	/**
	 * @param existInDBExecutionForUpdate the existInDBExecutionForUpdate to set
	 */
	public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate.set(existInDBExecutionForUpdate);
	}

	@Override
	public void clearContext() {
		// Parent cleanup runs first, while this thread's holders are still populated.
		super.clearContext();
		// 移除本次上下文产生的值
		Set<String> contextUniqueValueSetValue = contextUniqueValueSet.get();
		if(contextUniqueValueSetValue != null) {
			Iterator<String> ite = contextUniqueValueSetValue.iterator();
			while(ite.hasNext()) {
				String key = ite.next();
				// Requires that createUniqueValueMap ran on this thread whenever a context set
				// exists; otherwise get() returns null and this call throws a
				// NullPointerException.
				Long succ = uniqueValueMap.get().remove(key);
				if(logger.isDebugEnabled()) {
					logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getFullEntityName(), key, succ);
				}
			}
		}

		// 移除外部提交的属性对象
		this.uniqueValueMap.remove();
		this.contextUniqueValueSet.remove();
		this.validation.remove();
		this.repository.remove();
		this.isUpdate.remove();
		this.fullEntityName.remove();
		this.existInDBExecutionForInsert.remove();
		this.existInDBExecutionForUpdate.remove();
		this.singleUniqueValue.remove();
		this.isTenantUnique.remove();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected List<ThreadLocal> getThreadLocals() {
		// Lists all eleven holders, isSkip included, for the superclass.
		return Arrays.asList(uniqueValueMap, contextUniqueValueSet, validation, singleUniqueValue, isUpdate, isTenantUnique,
				isSkip, fullEntityName, repository, existInDBExecutionForInsert, existInDBExecutionForUpdate);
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
