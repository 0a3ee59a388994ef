/*
 * Checks that a batch of data objects carries unique values for the configured columns, in three
 * passes: duplicates inside the batch, values claimed at the same moment by other validations, and
 * values already stored in the repository. validate drops null objects and objects whose unique
 * columns match their stored record, groups the rest by a joined unique-value key, and runs the
 * passes; each pass sees only objects that still have no error. Concurrent claims live in a shared
 * map reached through getUniqueValueMap, and processAfterInvoke clears the map named by
 * genValueMapKey. When tenant uniqueness applies, repository access runs against the default data
 * source, and finally blocks restore the tenant data source.
 */
package com.lc.ibps.base.framework.validation.impl;

import cn.hutool.core.date.SystemClock;
import cn.hutool.core.util.ReflectUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.IValidator;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.utils.ReflectionUtil;
import com.lc.ibps.base.framework.validation.utils.ValidationContextUtil;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.ObjectError;

/**
 * 唯一属性验证器<br>
 * 1) 在同一个对象的多个属性结合起来必须唯一<br>
 * 2) 前端传来的多个属性集合起来必须唯一<br>
 * 3) 可以区分新增时属性唯一与更新时属性唯一<br>
 * 4) 并发多线程请求也是独一无二<br>
 */
public abstract class AbstractUniquePropertyValidator implements IValidator<UniquePropertyValidation> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractUniquePropertyValidator.class);

    /**
     * Source of the shared named maps; clearContext removes the map whose name is genValueMapKey.
     */
    protected IConcurrentCollectionManager collectionManager;

    public AbstractUniquePropertyValidator(IConcurrentCollectionManager collectionManager) {
        this.collectionManager = collectionManager;
    }

    /**
     * When a transaction is active, the claimed values are kept until it completes, so a
     * concurrent batch cannot pass the concurrent check while this batch's rows are still
     * uncommitted. validate returns before claiming anything when there is no validation, so there
     * is nothing to clear.
     */
    @Override
    public void processAfterInvoke() {
        UniquePropertyValidation validation = getValidation();
        if (null == validation) {
            return;
        }
        if (TransactionHelper.inTransactionScope()) {
        	TransactionHelper.doAfterCompletion(status -> clearContext());
        } else {
            clearContext();
        }
    }

    protected void clearContext() {
        this.collectionManager.removeMapName(genValueMapKey());
    }

    /**
     * 验证器保存在线程变量中的状态，并行验证时带到执行线程
     */
    @SuppressWarnings("rawtypes")
    protected List<ThreadLocal> getThreadLocals() {
        return Collections.emptyList();
    }

    @Override
    public ValidationErrors validate(List<Object> dataObjects) {
        // A null result means no check was made; once checking starts, an errors object is
        // returned, possibly with no errors in it.
        if (isSkipValidation()) {
            return null;
        }

        // Must run before genValueMapKey is used, because that key includes the full entity name.
        createFullEntityName();

        UniquePropertyValidation validation = getValidation();
        if (null == validation) {
            return null;
        }

        List<Column> uniqueProperties = validation.getUniqueProperties();
        if (CollectionUtils.isEmpty(uniqueProperties)) {
            return null;
        }

        if (BeanUtils.isEmpty(dataObjects)) {
            return null;
        }

        // Null entries are removed; a list holding only nulls returns null just like an empty one.
        dataObjects = dataObjects.stream().filter(data -> data != null).collect(Collectors.toList());
        if (BeanUtils.isEmpty(dataObjects)) {
            return null;
        }

        // The value map has to exist before validateConcurrent puts claims into it.
        createUniqueValueMap();

        final ValidationErrors errors = new ValidationErrors();
        errors.setState(StateEnum.ILLEGAL_VALIDATE.getCode());
        
        // Defaults to every non-null object and is replaced by the filtered result from
        // getResolvedDataObjects.
        Object[] resolvedDataObjects = dataObjects.toArray();
        try {
        	 // 判断如果租户唯一的话，需要切换到默认数据源中进行
        	if (isTenantUnique()) {
        		// 切换到默认数据源验证
        		TenantContext.ignore();
        		DbContextHolder.setDefaultDataSource();
        	}
        	// Objects whose stored record has the same unique values are dropped, so an unchanged
        	// record never collides with itself. A null result means the repository is missing,
        	// and that error has already been added.
        	resolvedDataObjects = getResolvedDataObjects(uniqueProperties, dataObjects.toArray(), errors);
        } catch (Exception e) {
        	 throw new BaseException(e);
        } finally {
        	// 切换当前数据源
        	DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
        	TenantContext.clearIgnore();
        }
       
        // Nothing left to check: the returned errors object is empty or holds only the repository
        // error.
        if (resolvedDataObjects == null || resolvedDataObjects.length == 0) {
            return errors;
        }

        // In single-value mode, each column is its own unique constraint and is checked in a
        // separate pass against the same objects, with errors building up across passes. For
        // example, code "A" and name "B" give the keys "codeA" and then "nameB". In combined mode
        // the two values together form the one key "A,B".
        if (true == getSingleUniqueValue()) {
            List<Column> uniqueProperties0 = null;
            for (final Column uniqueProperty : uniqueProperties) {
                uniqueProperties0 = new ArrayList<>();
                uniqueProperties0.add(uniqueProperty);
                try {
                	 // 判断如果租户唯一的话，需要切换到默认数据源中进行
                	if (isTenantUnique()) {
                		// 切换到默认数据源验证
                		TenantContext.ignore();
                		DbContextHolder.setDefaultDataSource();
                	}
                	 validationUniques(uniqueProperties0, errors, resolvedDataObjects);
                } catch (Exception e) {
                	 throw new BaseException(e);
                } finally {
                	// 切换当前数据源
                	DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
                	TenantContext.clearIgnore();
                }
            }
        } else {
            try {
            	 // 判断如果租户唯一的话，需要切换到默认数据源中进行
            	if (isTenantUnique()) {
            		// 切换到默认数据源验证
            		TenantContext.ignore();
            		DbContextHolder.setDefaultDataSource();
            	}
            	validationUniques(uniqueProperties, errors, resolvedDataObjects);
            } catch (Exception e) {
            	 throw new BaseException(e);
            } finally {
            	// 切换当前数据源
            	DbContextHolder.setDataSource(TenantContext.getTenantDsAlias(), DbUtil.getCurDBtype());
            	TenantContext.clearIgnore();
            }
        }

        return errors;
    }

    /**
     * 批量处理验证
     * @param uniqueProperties
     * @param errors
     * @param resolvedDataObjects
     * @return 验证错误
     */
    private ValidationErrors validationUniques(List<Column> uniqueProperties, final ValidationErrors errors, Object[] resolvedDataObjects) {
        // Duplicates within the batch are flagged here. If no object has a non-empty unique value,
        // the group is empty and there is nothing to check against shared or stored data.
        UniqueValueGroup uniqueValueGroup = buildUniqueValueGroup(uniqueProperties, resolvedDataObjects, errors);

        if (CollectionUtils.isEmpty(uniqueValueGroup)) {
            return errors;
        }

        // Objects that already have an error are removed before claiming values, and removed again
        // after the concurrent pass. This keeps the database check to objects that passed both
        // earlier checks.
        resolvedDataObjects = errors.filterValidObjects(Arrays.asList(resolvedDataObjects)).toArray();
        if (resolvedDataObjects.length > 0) {
            validateConcurrent(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
            resolvedDataObjects = errors.filterValidObjects(Arrays.asList(resolvedDataObjects)).toArray();
        }

        if (resolvedDataObjects.length > 0) {
            validateExist(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);
        }
        return errors;
    }

    /**
     * Each object is looked up by its primary key, with a null id looked up as an empty string. An
     * object is kept if it has no stored record, or if at least one unique column differs from the
     * stored value by equals.
     */
    private Object[] getResolvedDataObjects(List<Column> uniqueProperties, Object[] dataObjects, ValidationErrors errors) {
        UniquePropertyValidation validation = getValidation();

        if (null == getRepository()) {
            ObjectError error = validation.createRepositoryNullError();
            errors.addError(error);
            return null;
        }

        dataObjects = Stream.of(dataObjects).filter(o -> {
            Object id = ReflectUtil.getFieldValue(o, validation.getPkProperty().getAttrCode());
            // Skip-cache is set only around the lookup, so the stored record is read fresh rather
            // than from a cached copy.
            getRepository().setSkipCache();
            Object oldObj = getRepository().get(id == null ? "" : id.toString());
            getRepository().removeSkipCache();
            if (BeanUtils.isEmpty(oldObj)) {// 没有原记录，不考虑
                return true;
            }
            boolean uniqueValueChanged = uniqueProperties.stream().anyMatch(u -> {
                Object oldValue = ReflectionUtil.getFieldValueIfNullReturnDefault(oldObj, u.getAttrCode());
                Object newValue = ReflectionUtil.getFieldValueIfNullReturnDefault(o, u.getAttrCode());
                return !oldValue.equals(newValue);
            });

            return uniqueValueChanged;
        }).toArray(s -> new Object[s]);
        return dataObjects;
    }

    // 获取本地应用缓存中存在的唯一属性值，如果存在，则说明并发下没有唯一
    @SuppressWarnings("unchecked")
	private void validateConcurrent(List<Column> uniqueProperties, final Object[] dataObjects, final UniqueValueGroup uniqueValueGroup, final ValidationErrors errors) {
        // Runs in parallel only when there are more than 10 values and the property
        // unique.validation.parallel is true (default false). The concurrent set is needed only in
        // that case.
        String[] uniqueValues = uniqueValueGroup.getUniqueValues();
        int len = uniqueValues.length;
        boolean parallel = len > 10;

        boolean isParallel = AppUtil.getProperty("unique.validation.parallel", Boolean.class, false);
        // tempSet records the values this call put into the shared map, so they can be released if
        // any value conflicts.
        final Set<String> tempSet = (parallel && isParallel) ? ConcurrentHashMap.newKeySet(len) : new HashSet<>(len, 1);
        final AtomicBoolean hasError = new AtomicBoolean(false);
        try {
            if (isParallel && parallel) {
                ValidationContextUtil.parallelForEach(uniqueValues, getThreadLocals(), uniqueValue -> validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel));
            } else {
                Stream.of(uniqueValues).forEach(uniqueValue -> validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel));
            }
        } finally {
            // On a conflict, every value this call claimed is removed from the shared map, so a
            // failed batch does not block later requests. On success, the claims are added to the
            // context set instead.
            if (hasError.get()){
                if (!tempSet.isEmpty()) {// 有错误时，清除本次已放入的值
                    Iterator<Map.Entry<String, Long>> ite = getUniqueValueMap().entrySet().iterator();
                    while (ite.hasNext()) {// 清除已放入 的
                        Map.Entry<String, Long> entry = ite.next();
                        if (tempSet.contains(entry.getKey())) {
                            ite.remove();
                        }
                    }
                    tempSet.clear();
                }
            } else if (!CollectionUtils.isEmpty(tempSet)) {
                if (BeanUtils.isNotEmpty(getContextUniqueValueSet())) {
                    getContextUniqueValueSet().addAll(tempSet);
                } else {
                    setContextUniqueValueSet(tempSet);
                }
            }
        }
    }

    /**
     * Map.put returns the previous timestamp, so null means this call claimed the value first.
     * Example: values "A" and "B", with "B" already held elsewhere. "A" is put and recorded, "B"
     * returns the old timestamp, B's objects get concurrent errors, and the finally block in
     * validateConcurrent then removes "A".
     */
    private void validateConcurrent0(List<Column> uniqueProperties, final String uniqueValue, final Set<String> tempSet, final AtomicBoolean hasError, final UniqueValueGroup uniqueValueGroup, final ValidationErrors errors, boolean parallel) {
        if (StringUtils.isEmpty(uniqueValue)) {
            return;
        }

        // Once a conflict is seen, later values are not claimed. In parallel mode, values already
        // being handled may still be put.
        if (hasError.get()) {
            return;
        }

        Long currentTimeMillis = SystemClock.now();
        Long succ = getUniqueValueMap().put(uniqueValue, currentTimeMillis);

        if (logger.isDebugEnabled()) {
            logger.debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.", getFullEntityName(), uniqueValue, currentTimeMillis, succ);
        }
        if (succ == null) { // 如果不为null，则说明已经存在了，此时保存并发异常
            tempSet.add(uniqueValue);
        } else {
            hasError.set(true);
            UniquePropertyValidation validation = getValidation();
            List<Object> objects = uniqueValueGroup.get(uniqueValue);
            List<ObjectError> objectErrors = objects.stream().map(dataObject -> validation.createUniquePropertyConcurrentError(dataObject, uniqueProperties))
                    .collect(Collectors.toList());

            // All parallel workers share the same errors object, so adding to it must be
            // synchronized; the sequential path needs no lock.
            if (parallel) {// 并发验证时才需同步
                synchronized (errors) {
                    errors.addErrors(objectErrors);
                }
            } else {
                errors.addErrors(objectErrors);
            }
        }
    }

    /**
     * <pre>
     *  对客户端批量更新或者修改数据时使用
     * 1) 批量多个字段验证是否存在时，使用统计记录数<br>
     * 2) 批量又一个字段验证是会用in
     * 3) 更新时，需要判断查询出来的主键ID是否和当前更新的对象是同一个ID
     * 4) 可由业务方实现更新或新增时是否唯一的判断
     * </pre>
     *
     */
    private void validateExist(List<Column> uniqueProperties, final Object[] dataObjects, final UniqueValueGroup uniqueValueGroup, final ValidationErrors errors) {
        // Picks one strategy. Up to 10 objects get one query each, in sequence. More objects with
        // several columns get one query each, run in parallel. A single column is checked with IN
        // queries of up to batchSize values per page.
        UniquePropertyValidation validation = getValidation();

        if (null == getRepository()) {
            ObjectError error = validation.createRepositoryNullError();
            errors.addError(error);
            return;
        }

        int batchSize = 1000;

        if (dataObjects.length <= 10) {
            for (final Object dataObject : dataObjects) {
                validateForCount(uniqueProperties, errors, dataObject, false);
            }
        } else if (uniqueProperties.size() > 1) {
            ValidationContextUtil.parallelForEach(dataObjects, getThreadLocals(), dataObject -> validateForCount(uniqueProperties, errors, dataObject, true));
        } else {
            // The batch path compares values only; it neither compares primary keys nor calls the
            // insert or update hooks used by validateForCount.
            if (dataObjects.length <= batchSize) {
                validateForBatch(uniqueProperties.get(0), dataObjects, uniqueValueGroup, errors);
            } else {
                List<Object[]> pages = PageUtils.getAllPageDatas(batchSize, dataObjects);
                for (Object[] pageDataObjects : pages) {
                    validateForBatch(uniqueProperties.get(0), pageDataObjects, uniqueValueGroup, errors);
                }
            }
        }
    }

    private void validateForBatch(final Column uniqueProperty, final Object[] dataObjects, final UniqueValueGroup uniqueValueGroup, final ValidationErrors errors) {
        UniquePropertyValidation validation = getValidation();
        if (null == getRepository()) {
            ObjectError error = validation.createRepositoryNullError();
            errors.addError(error);
            return;
        }

        // The filter column is looked up by the column name, while values are read from the object
        // field named by the attribute code.
        QueryFilter queryFilter = buildQueryFilterForBatch(uniqueProperty, dataObjects);

        // hasFilter is false when no object in the page has a non-empty value, so no query is run
        // without a condition.
        if (!queryFilter.hasFilter()) {
            return;
        }
        getRepository().setSkipCache();
        List rows = getRepository().query(queryFilter);
        getRepository().removeSkipCache();

        Set<String> uniqueValuesFromDB = new HashSet<>(16);

        for (final Object row : rows) {
            // Row keys are built with the same single-column list used for the group keys. In
            // single-value mode both carry the attribute-code prefix, so they match directly.
            Object value = getDataObjectUniqueValue(Collections.singletonList(uniqueProperty), row);
            if (BeanUtils.isEmpty(value)) {
                continue;
            }
            uniqueValuesFromDB.add(value.toString());
        }

        if (CollectionUtils.isEmpty(uniqueValuesFromDB)) {
            return;
        }

        // Every group value is checked, but only values found by this page's query can match. Each
        // object sharing a matched value gets an exist error.
        for (final String uniqueValue : uniqueValueGroup.getUniqueValues()) {
            if (uniqueValuesFromDB.contains(uniqueValue)) {
                List<Object> objects = uniqueValueGroup.get(uniqueValue);
                for (Object dataObject : objects) {
                    errors.addError(validation.createUniquePropertyExistError(dataObject, Collections.singletonList(uniqueProperty)));
                }
            }
        }
    }

	private QueryFilter buildQueryFilterForBatch(final Column uniqueProperty, final Object[] dataObjects) {
        DefaultQueryFilter queryFilter = new DefaultQueryFilter();
        queryFilter.setPage(null);

        // OR logic with one IN condition matches any row holding any of the page's values.
        DefaultFieldLogic fieldLogic = new DefaultFieldLogic(FieldRelation.OR);
        queryFilter.setFieldLogic(fieldLogic);

        List<Object> uniqueValues = new ArrayList<>(dataObjects.length);
        for (final Object dataObject : dataObjects) {
            Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
            if (BeanUtils.isEmpty(value)) {
                continue;
            }
            uniqueValues.add(value);
        }

        if (!CollectionUtils.isEmpty(uniqueValues)) {
            queryFilter.addFilterWithRealValue(uniqueProperty.getName(), uniqueValues, uniqueValues, QueryOP.INSTEAD_IN);
        }

        return queryFilter;
    }

    /**
     * The default query runs only when no hook exists for the current mode; when a hook decides,
     * datas stays null and is not read. The outcome is reported only through errors.
     */
    private boolean validateForCount(List<Column> uniqueProperties, final ValidationErrors errors, final Object dataObject, boolean parallel) {
        boolean exist = false;
        List datas = null;

        if (!(isUpdate() && getExistInDBExecutionForUpdate() != null)
                && !(!isUpdate() && getExistInDBExecutionForInsert() != null)) {
            QueryFilter queryFilter = buildQueryFilter(uniqueProperties, dataObject);
            getRepository().setSkipCache();
            datas = getRepository().query(queryFilter);
            getRepository().removeSkipCache();
            if (BeanUtils.isEmpty(datas)) {
                return false;
            }
        }

        // On update without a hook, a single matching row with the same primary key is the record
        // itself. Example: updating id 7 with code "A" and finding only row 7 is fine. Finding row
        // 9, or more than one row, is a conflict.
        if (isUpdate()) {
            if (getExistInDBExecutionForUpdate() == null) {
                if (datas.size() == 1) {
                    Object oldObject = datas.get(0);
                    Object newId = ReflectUtil.getFieldValue(dataObject, getValidation().getPkProperty().getAttrCode());
                    Object oldId = ReflectUtil.getFieldValue(oldObject, getValidation().getPkProperty().getAttrCode());
                    exist = !oldId.equals(newId);
                } else {
                    exist = true;
                }
            } else {
                getRepository().setSkipCache();
                exist = getExistInDBExecutionForUpdate().apply(dataObject);
                getRepository().removeSkipCache();
            }

            if (exist) {
                ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
                if (parallel) {
                    synchronized (errors) {
                        errors.addError(error);
                    }
                } else {
                    errors.addError(error);
                }
            }
        } else {
            // On insert without a hook, any matching row means the value is taken.
            if (getExistInDBExecutionForInsert() == null) {// 查询到记录，说明已经存在
                exist = true;
            } else {
                getRepository().setSkipCache();
                exist = getExistInDBExecutionForInsert().apply(dataObject);
                getRepository().removeSkipCache();
            }
            if (exist) {
                ObjectError error = getValidation().createUniquePropertyExistError(dataObject, uniqueProperties);
                if (parallel) {
                    synchronized (errors) {
                        errors.addError(error);
                    }
                } else {
                    errors.addError(error);
                }
            }
        }

        return false;
    }

    /**
     * Combined mode requires all columns to match together (AND); single-value mode uses OR,
     * though each of its passes holds only one column. Empty values add no condition.
     */
    private QueryFilter buildQueryFilter(List<Column> uniqueProperties, final Object dataObject) {
        DefaultQueryFilter queryFilter = new DefaultQueryFilter();

        queryFilter.setPage(null);

        FieldRelation relation = FieldRelation.AND;// 默认各属性之间是且关系
        if (true == getSingleUniqueValue()) {
            relation = FieldRelation.OR;// 各属性之间是或关系
        }

        DefaultFieldLogic fieldLogic = new DefaultFieldLogic(relation);
        queryFilter.setFieldLogic(fieldLogic);

        for (final Column uniqueProperty : uniqueProperties) {
            Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
            if (BeanUtils.isEmpty(value)) {
                continue;
            }
            queryFilter.addFilterWithRealValue(uniqueProperty.getName(), value, value, QueryOP.EQUAL);
        }

        return queryFilter;
    }

    /**
     * Sets the name only when a validation is present.
     */
    private void createFullEntityName() {
        UniquePropertyValidation uniquePropertyValidation = getValidation();
        if (BeanUtils.isNotEmpty(uniquePropertyValidation)) {
            setFullEntityName(uniquePropertyValidation.getFullName());
        }
    }

    /**
     * 唯一属性值分组
     * @param uniqueProperties
     * @param dataObjects
     * @param errors 异常信息
     */
    private UniqueValueGroup buildUniqueValueGroup(List<Column> uniqueProperties, Object[] dataObjects, final ValidationErrors errors) {
        UniqueValueGroup uniqueValueGroup = new UniqueValueGroup();

        Stream.of(dataObjects).forEach(o -> {
            String value = getDataObjectUniqueValue(uniqueProperties, o);
            if (StringUtil.isNotBlank(value)) {
                List<Object> list = uniqueValueGroup.get(value);
                if (list == null) {
                    list = new ArrayList<>();
                    uniqueValueGroup.put(value, list);
                }
                list.add(o);
            }
        });

        // 对于重复的唯一属性值，生成异常
        for (Map.Entry<String, List<Object>> entry : uniqueValueGroup.entrySet()) {
            List<Object> group = entry.getValue();
            if (group.size() > 1) {
                UniquePropertyValidation validation = getValidation();
                for (Object dataObject : group) {
                    ObjectError createError = validation.createUniquePropertyMultipleError(dataObject);
                    errors.addError(createError);
                }
            }
        }

        return uniqueValueGroup;
    }

    /**
     * Empty values are skipped and the rest are joined with commas. Example: code "A" and name "B"
     * give "A,B"; with code empty the key is just "B". Returns null when every value is empty. In
     * single-value mode each value is prefixed with its attribute code, as in "codeA".
     */
    private String getDataObjectUniqueValue(List<Column> uniqueProperties, final Object dataObject) {
        List<String> valueList = new ArrayList<>(uniqueProperties.size());
        boolean hasValue = false;
        for (final Column uniqueProperty : uniqueProperties) {
            Object value = ReflectUtil.getFieldValue(dataObject, uniqueProperty.getAttrCode());
            if (BeanUtils.isEmpty(value)) {
                continue;
            }
            if (getSingleUniqueValue()) {
                valueList.add(uniqueProperty.getAttrCode() + String.valueOf(value));
            } else {
                valueList.add(String.valueOf(value));
            }
            hasValue = true;
        }
        if (!hasValue) {
            return null;
        }
        return String.join(",", valueList.toArray(new String[valueList.size()]));
    }
    
    /**
     * 值映射表的Key
     */
    public String genValueMapKey() {
        return getUniqueValueMapKey() + ":" + getFullEntityName() + ":" + getValidation().getName();
    }

    /**
     * Maps each unique-value key to the data objects that share it.
     */
    private static class UniqueValueGroup extends HashMap<String, List<Object>> {
        private static final long serialVersionUID = 1L;

        /**
         * Keys are returned sorted, so the values are claimed in the same order on every call.
         */
        String[] getUniqueValues() {
            return keySet().stream().filter(value -> value != null).sorted().toArray(s -> new String[s]);
        }
    }
}
