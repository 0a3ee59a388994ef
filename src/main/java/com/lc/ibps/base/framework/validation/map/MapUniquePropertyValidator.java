/*
 * Does the same job as the inner-variable validator, but every per-check value sits in its own
 * ThreadLocal. This lets one shared instance run checks on many threads at once without them
 * seeing each other's state. Each thread sets its values and calls createUniqueValueMap before a
 * check, then calls clearContext afterwards. clearContext drops the keys that thread recorded from
 * the collection manager's map and removes its ThreadLocal values. getThreadLocals hands all ten
 * ThreadLocals to the superclass.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.lang.Assert;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class MapUniquePropertyValidator extends AbstractMapUniquePropertyValidator {

	private static final Logger logger = LoggerFactory.getLogger(MapUniquePropertyValidator.class);

	/**
	 * Gives "$MapUniquePropertyValidator$VALUEMAP", distinct from the inner-variable validator's
	 * key.
	 */
	private static final String UNIQUE_VALUE_MAP_KEY = "$" + MapUniquePropertyValidator.class.getSimpleName() + "$VALUEMAP";

	public MapUniquePropertyValidator(IConcurrentCollectionManager collectionManager, JdbcTemplateProvider jdbcTemplateProvider) {
		super(collectionManager, jdbcTemplateProvider);
	}

	// validation state is kept per thread
	private ThreadLocal<Map<String, Long>> uniqueValueMap = new ThreadLocal<>();
	/**
	 * Keys this thread added to the value map; clearContext removes only these.
	 */
	private ThreadLocal<Set<String>> contextUniqueValueSet = new ThreadLocal<>();
	private ThreadLocal<MapUniquePropertyValidation> validation = new ThreadLocal<>();
	private ThreadLocal<Boolean> singleUniqueValue = new ThreadLocal<>();
	private ThreadLocal<Boolean> isUpdate = new ThreadLocal<>();
	/**
	 * Any non-blank value means skip. clearContext does not remove it, so it lasts until
	 * removeSkipValidation runs on the same thread.
	 */
	private ThreadLocal<String> isSkip = new ThreadLocal<>();
	private ThreadLocal<String> fullEntityName = new ThreadLocal<>();
	private ThreadLocal<JdbcTemplate> jdbcTemplate = new ThreadLocal<>();
	private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForInsert = new ThreadLocal<>();
	private ThreadLocal<Function<Object, Boolean>> existInDBExecutionForUpdate = new ThreadLocal<>();

	@Override
	public String getFullEntityName() {
		return fullEntityName.get();
	}

	@Override
	public void setFullEntityName(String fullEntityName) {
		this.fullEntityName.set(fullEntityName);
	}

	@Override
	public boolean isSkipValidation() {
		return StringUtil.isNotBlank(isSkip.get());
	}

	public void setSkipValidation() {
		this.isSkip.set("0");
	}

	public void removeSkipValidation() {
		this.isSkip.remove();
	}

	@Override
	public Boolean getSingleUniqueValue() {
		// An unset ThreadLocal returns null, which is reported as false.
		return singleUniqueValue.get() == null ? false : singleUniqueValue.get();
	}

	public void setSingleUniqueValue(Boolean singleUniqueValue) {
		this.singleUniqueValue.set(singleUniqueValue);
	}

	@Override
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate.get();
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate.set(jdbcTemplate);
	}

	@Override
	public MapUniquePropertyValidation getValidation() {
		return validation.get();
	}

	@Override
	public void setValidation(MapUniquePropertyValidation validation) {
		this.validation.set(validation);
	}

	@Override
	public boolean isUpdate() {
		// Same null-to-false rule as getSingleUniqueValue; after clearContext this is false.
		return isUpdate.get() == null ? false : isUpdate.get();
	}

	public void setUpdate(Boolean isUpdate) {
		this.isUpdate.set(isUpdate);
	}

	@Override
	public Function<Object, Boolean> getExistInDBExecutionForInsert() {
		return existInDBExecutionForInsert.get();
	}

	public void setExistInDBExecutionForInsert(Function<Object, Boolean> existInDBExecution) {
		this.existInDBExecutionForInsert.set(existInDBExecution);
	}

	@Override
	public Function<Object, Boolean> getExistInDBExecutionForUpdate() {
		return existInDBExecutionForUpdate.get();
	}

	public void setExistInDBExecutionForUpdate(Function<Object, Boolean> existInDBExecutionForUpdate) {
		this.existInDBExecutionForUpdate.set(existInDBExecutionForUpdate);
	}

	@Override
	public Map<String, Long> getUniqueValueMap() {
		// Fails with the StateEnum message when this thread has not called createUniqueValueMap
		// since its last clearContext.
		Assert.notNull(uniqueValueMap.get(), StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getText(), StateEnum.ERROR_UNIQUEVALUEMAP_NULL.getCode(), getFullEntityName());
		return uniqueValueMap.get();
	}

	@Override
	public void createUniqueValueMap() {
		// Binds this thread to the map the collection manager returns for genValueMapKey(); other
		// threads using the same key get whatever map the manager returns for it.
		this.uniqueValueMap.set(this.collectionManager.getMap(genValueMapKey()));
	}

	@Override
	public Set<String> getContextUniqueValueSet() {
		return contextUniqueValueSet.get();
	}

	@Override
	public void setContextUniqueValueSet(Set<String> set) {
		this.contextUniqueValueSet.set(set);
	}

	@Override
	public void clearContext() {
		super.clearContext();
		Set<String> contextUniqueValueSetValue = getContextUniqueValueSet();
		if (contextUniqueValueSetValue != null) {
			Iterator<String> ite = contextUniqueValueSetValue.iterator();
			while (ite.hasNext()) {
				String key = ite.next();
				// Reads the ThreadLocal directly, skipping the assertion in getUniqueValueMap; the
				// map must therefore already be set whenever the context set is.
				Long succ = uniqueValueMap.get().remove(key);
				if (logger.isDebugEnabled()) {
					logger.debug("Validation '{}' remove uniqueValue '{}' value of map is '{}'.", getFullEntityName(), key, succ);
				}
			}
		}
		// Removing, not just nulling, releases the values so a pooled thread reused for later work
		// starts with nothing set.
		uniqueValueMap.remove();
		contextUniqueValueSet.remove();
		validation.remove();
		jdbcTemplate.remove();
		isUpdate.remove();
		fullEntityName.remove();
		existInDBExecutionForInsert.remove();
		existInDBExecutionForUpdate.remove();
		singleUniqueValue.remove();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected List<ThreadLocal> getThreadLocals() {
		// Returns all ten ThreadLocal fields in declaration order, isSkip included; a new
		// per-thread field must be added here as well.
		return Arrays.asList(uniqueValueMap, contextUniqueValueSet, validation, singleUniqueValue, isUpdate, isSkip,
				fullEntityName, jdbcTemplate, existInDBExecutionForInsert, existInDBExecutionForUpdate);
	}

	@Override
	public String getUniqueValueMapKey() {
		return UNIQUE_VALUE_MAP_KEY;
	}
}
