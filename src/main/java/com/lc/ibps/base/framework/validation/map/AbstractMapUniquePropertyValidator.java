/*
 * Checks a batch of map records against the table's unique columns and reports clashes in a
 * MapValidationErrors object. validate first drops records whose unique values match their stored
 * row. Per check, validationUniques groups the rest by a unique-value key and flags keys shared
 * inside the batch. It then reserves each key in a shared timestamp map (getUniqueValueMap) to
 * catch concurrent submissions, and finally queries the table for existing rows.
 * processAfterInvoke releases the shared map through clearContext, which must run after validate
 * has set the full entity name that genValueMapKey uses.
 */
package com.lc.ibps.base.framework.validation.map;

import cn.hutool.core.date.SystemClock;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.colmap.MapRowMapper;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.utils.ValidationContextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * 数据唯一字段验证抽象类
 *
 */
public abstract class AbstractMapUniquePropertyValidator implements IMapValidator<MapUniquePropertyValidation> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractMapUniquePropertyValidator.class);

	/**
	 * Holds the shared named collections; clearContext removes the one named by genValueMapKey.
	 */
	protected IConcurrentCollectionManager collectionManager;
	/**
	 * Runs the IN query in validateForBatch; the per-record queries go straight through
	 * getJdbcTemplate.
	 */
	protected JdbcTemplateProvider jdbcTemplateProvider;

	public AbstractMapUniquePropertyValidator(IConcurrentCollectionManager collectionManager, JdbcTemplateProvider jdbcTemplateProvider){
		this.collectionManager=collectionManager;
		this.jdbcTemplateProvider=jdbcTemplateProvider;
	}

	/**
	 * Deferring clearContext to after completion keeps reserved values in the shared map until the
	 * surrounding transaction has committed or rolled back; outside a transaction they are
	 * released at once.
	 */
	@Override
	public void processAfterInvoke() {
		MapUniquePropertyValidation validation = getValidation();
		if (null == validation) {
			return;
		}

		if (TransactionHelper.inTransactionScope()) {
			TransactionHelper.doAfterCompletion(status -> {
				clearContext();
			});
		}else {
			clearContext();
		}
	}

	/**
	 * Returns null when validation is skipped, has no rule or unique columns, or gets no non-null
	 * records; otherwise returns the errors object, possibly empty.
	 */
	@Override
	public MapValidationErrors validate(List<Map> dataMaps) {
		// 是否需要跳过校验
		if (isSkipValidation()) {
			return null;
		}

		createFullEntityName();

		MapUniquePropertyValidation validation = getValidation();
		if (null == validation) {
			return null;
		}

		List<Column> uniqueProperties = validation.getUniqueProperties();
		if (CollectionUtils.isEmpty(uniqueProperties)) {
			return null;
		}

		// 自定义的过滤信息
		List<QueryField> filterProperties = validation.getFilterProperties();

		if (BeanUtils.isEmpty(dataMaps)) {
			return null;
		}

		// 过滤掉非法对象
		dataMaps = dataMaps.stream().filter(data -> data != null).collect(Collectors.toList());
		if (BeanUtils.isEmpty(dataMaps)) {
			return null;
		}

		// 初始化不可重复唯一值Map映射缓存
		createUniqueValueMap();

		// 创建错误集合
		MapValidationErrors errors = new MapValidationErrors();
		// Set before any check, so an error object that is returned early still carries the
		// illegal-validation state.
		errors.setState(StateEnum.ILLEGAL_MAP_VALIDATE.getCode());

		// 获取有效数据
		Map[] resolvedDataObjects = new Map[dataMaps.size()];
		dataMaps.toArray(resolvedDataObjects);
		resolvedDataObjects = getResolvedDataObjects(uniqueProperties, filterProperties, resolvedDataObjects, errors);
		// An empty array means every record kept the unique values of its stored row, so there is
		// nothing left to check.
		if (resolvedDataObjects != null && resolvedDataObjects.length == 0) {
			return errors;
		}

		/*
		 *  如果单一唯一开关打开，每个字段均为唯一值
		 *  否则多字段联合唯一
		 */
		if (true == getSingleUniqueValue()) {
			List<Column> uniqueProperties0 = null;
			for (Column uniqueProperty : uniqueProperties) {// 每个字段都验证
				uniqueProperties0 = new ArrayList<Column>();
				uniqueProperties0.add(uniqueProperty);
				validationUniques(uniqueProperties0, filterProperties, errors, resolvedDataObjects);
			}
		} else {
			validationUniques(uniqueProperties, filterProperties, errors, resolvedDataObjects);
		}

		return errors;
	}

	/**
	 * 校验可重复性
	 *
	 * @param uniqueProperties
	 * @param filterProperties
	 * @param errors
	 * @param resolvedDataObjects
	 * @return
	 */
	private MapValidationErrors validationUniques(List<Column> uniqueProperties, List<QueryField> filterProperties, MapValidationErrors errors, Map[] resolvedDataObjects) {
		// Order matters: in-batch duplicates are found first, then reservations, then database
		// lookups, each step only seeing records not yet flagged.
		if (BeanUtils.isEmpty(resolvedDataObjects)) {
			return null;
		}

		// 将数据按唯一字段值进行分组
		MapUniqueValueGroup uniqueValueGroup = buildUniqueValueGroup(uniqueProperties, resolvedDataObjects, errors);
		// An empty group means no record has a non-blank unique value, so neither the concurrent
		// nor the existence step runs.
		if (CollectionUtils.isEmpty(uniqueValueGroup)) {
			return errors;
		}

		// 过滤部分含有错误的对象
		List<Object> maps = Arrays.asList(resolvedDataObjects);
		// Keeps only records errors still treats as valid, so records flagged as in-batch
		// duplicates are not reserved or queried.
		resolvedDataObjects = errors.filterValidObjects(maps).toArray(new Map[0]);
		if (resolvedDataObjects.length > 0) {
			// 并发问题唯一校验
			validateConcurrent(uniqueProperties, resolvedDataObjects, uniqueValueGroup, errors);

			// 过滤部分含有错误的对象
			maps = Arrays.asList(resolvedDataObjects);
			resolvedDataObjects = errors.filterValidObjects(maps).toArray(new Map[0]);
		}
		if (resolvedDataObjects.length > 0) {
			// 数据是否已经存在
			validateExist(uniqueProperties, filterProperties, resolvedDataObjects, uniqueValueGroup, errors);
		}
		return errors;
	}

	/**
	 * 获取有效数据
	 *
	 * @param uniqueProperties
	 * @param filterProperties
	 * @param dataObjects
	 * @param errors
	 * @return
	 */
	private Map[] getResolvedDataObjects(List<Column> uniqueProperties, List<QueryField> filterProperties, Map[] dataObjects, MapValidationErrors errors) {
		MapUniquePropertyValidation validation = getValidation();
		if (getJdbcTemplate() == null) {
			// 异常
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error);
			return null;
		}
		return Stream.of(dataObjects).filter(o -> {
			// 获取id
			Object id = o.get(validation.getPkProperty().getAttrCode());
			// A missing or blank id is replaced by a freshly generated id, so the lookup finds no
			// row and the record is treated as new.
			id = id == null ? UniqueIdUtil.getId() : StringUtil.isBlank(id.toString()) ? UniqueIdUtil.getId() : id;

			String tableName = validation.getTable().getName();
			String pkName = validation.getPkProperty().getName();
			// 拼接查询字段
			StringBuilder selectFieldSql = new StringBuilder(validation.getPkProperty().getName()).append(",");
			for (Column uniqueProperty : uniqueProperties) {
				selectFieldSql.append(uniqueProperty.getName()).append(",");
			}
			// Strips the trailing comma left by the loop above.
			selectFieldSql.setLength(selectFieldSql.length() - 1);
			// 查询字段
			StringBuilder sql = new StringBuilder("select ");
			sql.append(selectFieldSql.toString()).append(" from ").append(tableName).append(" where ").append(pkName).append("=? ");
			Object[] params = {id};
			// 查询条件
			if (BeanUtils.isNotEmpty(filterProperties)) {
				for (QueryField queryField : filterProperties) {
					sql.append(FieldRelation.AND.value()).append(" ");
					sql.append(queryField.getJdbcSql());
					// The array grows by one per filter, keeping parameters in the same order as
					// the appended placeholders.
					params = Arrays.copyOf(params, params.length + 1);
					params[params.length - 1] = queryField.getValue();
				}
			}
			// 默认为新增，无问题
			List<Map> oldObjs = getJdbcTemplate().query(sql.toString(), params, new MapRowMapper());
			if (BeanUtils.isEmpty(oldObjs)) {
				return true;
			}
			// 因为使用了主键去判断，所以查出来肯定只有1条
			boolean uniqueValueChanged = uniqueProperties.stream().anyMatch(u -> {
				// The stored row is read by column name while the incoming record is read by
				// attribute code.
				Object oldValue = oldObjs.get(0).get(u.getName());
				Object newValue = o.get(u.getAttrCode());
				return !Objects.equals(oldValue, newValue);
			});
			return uniqueValueChanged;
		}).toArray(s -> new Map[s]);
	}

	/**
	 * 并发问题验证
	 *
	 * @param dataObjects
	 * @param uniqueValueGroup
	 * @param errors
	 */
	private void validateConcurrent(List<Column> uniqueProperties, Map[] dataObjects, MapUniqueValueGroup uniqueValueGroup,
									MapValidationErrors errors) {
		String[] uniqueValues = uniqueValueGroup.getUniqueValues();
		int len = uniqueValues.length;
		// Parallel runs need both more than 10 keys (11 keys gives true) and the
		// unique.validation.parallel property set to true.
		boolean parallel = len > 10;
		boolean isParallel = AppUtil.getProperty("unique.validation.parallel", Boolean.class, false);
		/*
		 * 记录本次验证中成功放入缓存的唯一值
		 */
		Set<String> tempSet = ((parallel && isParallel) ? ConcurrentHashMap.newKeySet(len) : new HashSet<String>(len, 1));
		AtomicBoolean hasError = new AtomicBoolean(false);

		try {
			if (isParallel && parallel) {
				ValidationContextUtil.parallelForEach(uniqueValues, getThreadLocals(), uniqueValue -> {
					validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel);
				});
			} else {
				Stream.of(uniqueValues).forEach(uniqueValue -> {
					validateConcurrent0(uniqueProperties, uniqueValue, tempSet, hasError, uniqueValueGroup, errors, parallel);
				});
			}
		} finally {
			// 如果有错误，移除检测可用的值
			if (hasError.get()) {
				// Only keys from tempSet are removed, so reservations made by other validations
				// stay in the shared map.
				if (!tempSet.isEmpty()) {
					Iterator<Map.Entry<String, Long>> ite = getUniqueValueMap().entrySet().iterator();
					while (ite.hasNext()) {
						Map.Entry<String, Long> entry = ite.next();
						if (tempSet.contains(entry.getKey())) {
							ite.remove(); // 移除可以添加的值
						}
					}
					tempSet.clear();
				}
				// 没有错误，进行保存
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
	 * 并发验证
	 *
	 * @param uniqueValue
	 * @param tempSet
	 * @param hasError
	 * @param uniqueValueGroup
	 * @param errors
	 * @param parallel
	 */
	private void validateConcurrent0(List<Column> uniqueProperties, String uniqueValue, Set<String> tempSet, AtomicBoolean hasError,
									 MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors, boolean parallel) {
		// 如果值为空，则略过
		if (StringUtils.isEmpty(uniqueValue)) {
			return;
		}
		// After the first clash the remaining keys are skipped, so they are neither reserved nor
		// reported.
		if (hasError.get()) {
			return; // 如果有错误，则跳过
		}

		Long currentTimeMillis = SystemClock.now();
		// 先放置上期间值
		Long succ = getUniqueValueMap().put(uniqueValue, currentTimeMillis);

		if (logger.isDebugEnabled()) {
			logger.debug("Validation '{}' put uniqueValue '{}' currentTimeMillis is '{}', value of map is '{}'.", getFullEntityName(), uniqueValue, currentTimeMillis, succ);
		}

		if (succ == null) {
			// 当前值验证有效
			tempSet.add(uniqueValue);
		} else {
			hasError.set(true);
			MapUniquePropertyValidation validation = getValidation();
			// Every record sharing the clashing key gets its own concurrent error.
			List<Map> objects = uniqueValueGroup.get(uniqueValue);
			List<ObjectError> objectErrors = objects.stream().map(dataObject -> {
				return validation.createUniquePropertyConcurrentError(dataObject, uniqueProperties);
			}).collect(Collectors.toList());
			// Only worker threads can add at the same time, so locking is limited to parallel
			// runs.
			if (parallel) {
				synchronized (errors) {
					errors.addErrors(objectErrors); // 添加错误信息
				}
			} else {
				errors.addErrors(objectErrors); // 添加错误信息
			}
		}
	}

	/**
	 * 验证存在性
	 *
	 * @param uniqueProperties
	 * @param filterProperties
	 * @param dataObjects
	 * @param uniqueValueGroup
	 * @param errors
	 */
	private void validateExist(List<Column> uniqueProperties, List<QueryField> filterProperties, Map[] dataObjects,
							   MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
		MapUniquePropertyValidation validation = getValidation();
		if (getJdbcTemplate() == null) {
			// 异常
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error);
			return;
		}
		if (dataObjects.length <= 10) {
			for (Map dataObject : dataObjects) {
				validateForCount(uniqueProperties, filterProperties, errors, dataObject, false);
			}
		} else if (uniqueProperties.size() > 1) {
			ValidationContextUtil.parallelForEach(dataObjects, getThreadLocals(), dataObject -> {
				validateForCount(uniqueProperties, filterProperties, errors, dataObject, true);
			});
		} else {
			int batchSize = 1000;
			if (dataObjects.length <= batchSize) {
				validateForBatch(uniqueProperties.get(0), filterProperties, dataObjects, uniqueValueGroup, errors);
			} else {
				List<Map[]> pages = PageUtils.getAllPageDatas(batchSize, dataObjects);
				for (Map[] pageDataObjects : pages) {
					validateForBatch(uniqueProperties.get(0), filterProperties, pageDataObjects, uniqueValueGroup, errors);
				}
			}
		}
	}

	/**
	 * Checks one page of records with one IN query, then marks every record whose key appears
	 * among the values found. Unlike validateForCount, the primary key is not compared here.
	 */
	private void validateForBatch(Column uniqueProperty, List<QueryField> filterProperties, Map[] dataObjects,
								  MapUniqueValueGroup uniqueValueGroup, MapValidationErrors errors) {
		MapUniquePropertyValidation validation = getValidation();
		if (null == getJdbcTemplate()) {
			ObjectError error = validation.createJdbcTemplateNullError();
			errors.addError(error); // 异常
			return;
		}
		List<Object> params = new ArrayList<Object>();
		String sql = buildSqlForBatch(uniqueProperty, filterProperties, dataObjects, params);
		// No parameters means no record on this page has a value, and the SQL would have no where
		// clause, so the query is skipped.
		if (params.isEmpty()) {
			return;
		}
		final List<Map> rows = jdbcTemplateProvider.query(getJdbcTemplate(), new MapRowMapper(), sql, params.toArray());
		final Set<String> uniqueValuesFromDB = new HashSet<String>(16);
		for (Map row : rows) {
			Object value = row.get(uniqueProperty.getName());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			// The stored value is turned into a key the same way record keys are built, so in
			// single mode code A becomes codeA and matches the group key.
			uniqueValuesFromDB.add(getDataObjectUniqueValue(Collections.singletonList(uniqueProperty), Collections.singletonMap(uniqueProperty.getAttrCode(), value)));
		}
		if (CollectionUtils.isEmpty(uniqueValuesFromDB)) {
			return;
		}
		// All keys of the whole group are checked against this page's rows, so records on other
		// pages with a matching value are also marked.
		for (String uniqueValue : uniqueValueGroup.getUniqueValues()) {
			if (uniqueValuesFromDB.contains(uniqueValue)) {
				List<Map> objects = uniqueValueGroup.get(uniqueValue);
				for (Map dataObject : objects) {
					errors.addError(validation.createUniquePropertyExistError(dataObject, Collections.singletonList(uniqueProperty)));
				}
			}
		}
	}

	/**
	 * 构建批量查询SQL。
	 *
	 * @param uniqueProperty   属性。
	 * @param dataObjects      数据集合。
	 * @param filterProperties 过滤属性。
	 * @param params           预处理参数。
	 * @return 执行SQL语句。
	 */
	private String buildSqlForBatch(Column uniqueProperty, List<QueryField> filterProperties, Map[] dataObjects, List<Object> params) {
		// Three values give a where clause with in (?,?,?) followed by the filters in one
		// AND-joined bracket; filters are appended only when there are values, and params follows
		// placeholder order.
		StringBuilder sql = new StringBuilder("select * from ");
		sql.append(getValidation().getTable().getName());
		final List<Object> uniqueValues = new ArrayList<Object>(dataObjects.length);
		for (Map dataObject : dataObjects) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			uniqueValues.add(value);
		}
		if (!CollectionUtils.isEmpty(uniqueValues)) {
			sql.append(" where ").append(uniqueProperty.getName()).append(" in (");
			for (int i = 0; i < uniqueValues.size(); i++) {
				sql.append("?,");
			}
			sql.setLength(sql.length() - 1);
			sql.append(")");
			params.addAll(uniqueValues);
		}
		if (!CollectionUtils.isEmpty(uniqueValues) && BeanUtils.isNotEmpty(filterProperties)) {
			sql.append(FieldRelation.AND.value()).append(" (");
			int r = 0;
			for (QueryField queryField : filterProperties) {
				// 追加And关系
				if (r > 0) {
					sql.append(FieldRelation.AND.value()).append(" ");
				}
				sql.append(queryField.getJdbcSql());
				params.add(queryField.getValue());
				r++;
			}
			sql.append(")");
		}
		return sql.toString();
	}

	/**
	 * 验证存在性
	 *  统计忽略性验证
	 * @param uniqueProperties
	 * @param filterProperties
	 * @param errors
	 * @param dataObject
	 * @param parallel
	 * @return
	 */
	private boolean validateForCount(List<Column> uniqueProperties, List<QueryField> filterProperties, MapValidationErrors errors,
									 Map dataObject, boolean parallel) {
		boolean exist = false;
		List<Map> datas = null;

		// When the custom check for the current mode is set, no query runs and datas stays null.
		if ((isUpdate() && getExistInDBExecutionForUpdate() == null) || (!isUpdate() && getExistInDBExecutionForInsert() == null)) {
			List<Object> params = new ArrayList<Object>();
			String sql = buildSql(uniqueProperties, filterProperties, dataObject, params);
			datas = getJdbcTemplate().query(sql, params.toArray(new Object[0]), new MapRowMapper());
			if (BeanUtils.isEmpty(datas)) {
				return false;
			}
		}

		// On update, one matching row is a clash only if its primary key differs from the
		// record's; more than one row is always a clash.
		if (isUpdate()) {
			if (getExistInDBExecutionForUpdate() == null) {
				if (datas.size() == 1) {
					Map oldObject = datas.get(0);
					Object newId = dataObject.get(getValidation().getPkProperty().getAttrCode());
					Object oldId = oldObject.get(getValidation().getPkProperty().getName());
					// 主键不同，为已存在
					exist = !oldId.equals(newId);
				} else {
					exist = true;
				}
			} else {
				exist = getExistInDBExecutionForUpdate().apply(dataObject);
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
			// On insert, any matching row is a clash unless a custom check decides otherwise.
			if (getExistInDBExecutionForInsert() == null) {
				exist = true;
			} else {
				exist = getExistInDBExecutionForInsert().apply(dataObject);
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
	 * 构建SQL
	 *
	 * @param uniqueProperties
	 * @param filterProperties
	 * @param dataObject
	 * @param params
	 * @return
	 */
	private String buildSql(List<Column> uniqueProperties, List<QueryField> filterProperties, Map dataObject, List<Object> params) {
		StringBuilder sql = new StringBuilder("select * from ");
		sql.append(getValidation().getTable().getName()).append(" where ");
		FieldRelation relation = FieldRelation.AND;
		if (true == getSingleUniqueValue()) {
			relation = FieldRelation.OR;
		}
		StringBuilder whereSql = new StringBuilder();
		for (Column uniqueProperty : uniqueProperties) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
			if (BeanUtils.isEmpty(value)) {
				continue;
			}
			whereSql.append(uniqueProperty.getName()).append("=? ").append(relation.value()).append(" ");
			params.add(value);
		}

		if (whereSql.length() > 0) {
			sql.append("(");
			// Cutting the relation's length plus one removes the trailing relation and its space
			// after the last condition.
			whereSql.setLength(whereSql.length() - (relation.value().length() + 1));
			whereSql.append(") ");
			sql.append(whereSql);

			if (BeanUtils.isNotEmpty(filterProperties)) {
				sql.append(FieldRelation.AND.value()).append(" (");
				int r = 0;
				for (QueryField queryField : filterProperties) {
					// 追加And关系
					if (r > 0) {
						sql.append(FieldRelation.AND.value()).append(" ");
					}
					sql.append(queryField.getJdbcSql());
					params.add(queryField.getValue());
					r++;
				}
				sql.append(")");
			}
		}

		return sql.toString();

	}


	/**
	 * Drops this validator's reservation map, releasing every value reserved under its key.
	 */
	protected void clearContext() {
		collectionManager.removeMapName(genValueMapKey());
	}

	/**
	 * 验证器保存在线程变量中的状态，并行验证时带到执行线程
	 */
	@SuppressWarnings("rawtypes")
	protected List<ThreadLocal> getThreadLocals() {
		// An empty list means worker threads get no copied thread-local state.
		return Collections.emptyList();
	}

	/**
	 * 设置验证实体的全名
	 */
	private void createFullEntityName() {
		MapUniquePropertyValidation mapUniquePropertyValidation = getValidation();
		if (BeanUtils.isNotEmpty(mapUniquePropertyValidation)) {
			setFullEntityName(mapUniquePropertyValidation.getFullName());
		}
	}

	/**
	 * 按唯一值进行分组，方便进行后续的批量处理
	 *
	 * @param tableUniqueProperties
	 * @param dataObjects
	 * @param errors
	 * @return
	 */
	private MapUniqueValueGroup buildUniqueValueGroup(List<Column> tableUniqueProperties, Map[] dataObjects, MapValidationErrors errors) {
		MapUniqueValueGroup uniqueValueGroup = new MapUniqueValueGroup();
		Stream.of(dataObjects).forEach(o -> {
			String value = getDataObjectUniqueValue(tableUniqueProperties, o);
			if (StringUtil.isNotBlank(value)) {
				List<Map> list = uniqueValueGroup.get(value);
				if (list == null) {
					list = new ArrayList<>();
					uniqueValueGroup.put(value, list);
				}
				list.add(o);
			}
		});
		for (Map.Entry<String, List<Map>> entry : uniqueValueGroup.entrySet()) {
			List<Map> group = entry.getValue();
			if (group.size() > 1) {
				// 有多个相同数据，报错
				MapUniquePropertyValidation validation = getValidation();
				for (Map dataObject : group) {
					ObjectError createError = validation.createUniquePropertyMultipleError(dataObject);
					errors.addError(createError);
				}
			}
		}

		return uniqueValueGroup;
	}

	/**
	 * 获取数据对象的唯一值
	 *
	 * @param uniqueProperties
	 * @param dataObject
	 * @return
	 */
	private String getDataObjectUniqueValue(List<Column> uniqueProperties, Map dataObject) {
		List<String> valueList = new ArrayList<String>(uniqueProperties.size());
		boolean hasValue = false;
		for (Column uniqueProperty : uniqueProperties) {
			Object value = dataObject.get(uniqueProperty.getAttrCode());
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
	 * 用于构建唯一缓存Map中Key的值。
	 *
	 * @return key。
	 */
	public String genValueMapKey() {
		// Combines the key prefix, the entity's full name and the rule name, so each rule on each
		// entity gets its own reservation map.
		return getUniqueValueMapKey() + ":" + getFullEntityName() + ":" + getValidation().getName();
	}

	/**
	 * Maps each unique-value key to the records that share it.
	 */
	private static class MapUniqueValueGroup extends HashMap<String, List<Map>> {
		private static final long serialVersionUID = 1L;

		String[] getUniqueValues() {
			// Null keys are dropped and the rest are sorted in String order, so sequential
			// reservation visits keys in a fixed order.
			return keySet().stream().filter(value -> value != null).sorted().toArray(len -> new String[len]);
		}
	}
}
