/*
 * Holds everything needed for one database query: paging, sort, group and fetch field lists, a
 * tree of where clauses rooted in one FieldLogic, and a map of extra raw parameters. Callers add
 * conditions through addFilter, addFilterWithRealValue and addGroup, which append to the root
 * logic's clause list, using createParam to name each clause's parameter. getParams later walks
 * that clause tree and merges its values with the raw parameters into a fresh ordered map. Every
 * condition lives in the fieldLogic field, so replacing it through setFieldLogic drops the
 * conditions added before.
 */
package com.lc.ibps.base.db.model;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.RandomUtil;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.base.query.WhereClause;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultQueryFilter implements QueryFilter {
	private static final long serialVersionUID = -6601726370899668095L;

	private Page page = new DefaultPage();// 分页条件信息

	private List<FieldSort> fieldSortList = new ArrayList<FieldSort>();// 排序字段列表

	private List<String> fieldGroupList = new ArrayList<String>();// 分组字段列表

	private List<String> fieldFetchList = new ArrayList<String>();// 查询返回字段

	private Map<String, Object> params = new LinkedHashMap<String, Object>();

	private FieldLogic fieldLogic = new DefaultFieldLogic();

	private String thirdpartyParams;

	/**
	 * Counts how often createParam has handed out each name after its prefix; nothing in this
	 * class resets it.
	 */
	private Map<String, Integer> localParams=new HashMap<String, Integer>();

	@Override
	public boolean hasFilter() {
		// A filter exists only when there is a root logic and it renders non-blank SQL.
		if (this.fieldLogic == null)
			return false;
		if (StringUtil.isBlank(this.fieldLogic.getSql())) {
			return false;
		}
		return true;
	}

	public String createParam(String param) {
		// Null or blank names are rejected with an exception before any counting.
		Assert.notBlank(param);
		// Without a root logic the name is returned unchanged and not counted.
		if (fieldLogic == null) {
			return param;
		}
		// 参数名去掉前缀（如 t.），不同前缀的同名字段也要区分
		String key = param.substring(param.indexOf(".") + 1);
		Integer count=localParams.getOrDefault(key, 0);

		// E.g. "t.name" first returns "t.name" and stores count 1; a later "u.name" shares key
		// "name", so it gets "u.name_query_" plus a random five-digit number and the count becomes
		// 2.
		if (count>0) {
			localParams.put(key,count+1);
			return param + "_query_" + RandomUtil.randomInt(10000,99999);
		}
		else{
			localParams.put(key,count+1);
		}
		return param;

	}

	@Override
	public Page getPage() {
		return this.page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public void setPageLimitOne() {
		this.page = new DefaultPage(1, 1);
	}

	/**
	 * 获取原始参数
	 *
	 * @return
	 */
	public Map<String, Object> getOriginParams() {
		return this.params;
	}

	/**
	 * 获取参数，包括查询的和原始参数，如果key值冲突则原始的参数会覆盖查询的参数哟
	 *
	 * @return
	 */
	@Override
	public Map<String, Object> getParams() {
		// A new map is built on each call, and the root logic must be non-null because initParams
		// reads its clauses directly.
		Map<String, Object> tempParams = new LinkedHashMap<String, Object>();
		initParams(fieldLogic, tempParams);
		// 先查询条件然后在原始的参数，如果key值冲突则原始的参数会覆盖查询的参数
		tempParams.putAll(this.params);
		return tempParams;
	}

	public DefaultQueryFilter() {

	}

	public DefaultQueryFilter(FieldLogic fieldLogic) {
		this.fieldLogic = fieldLogic;
	}

	@Override
	public FieldLogic getFieldLogic() {
		return fieldLogic;
	}

	public void setFieldLogic(FieldLogic fieldLogic) {
		this.fieldLogic = fieldLogic;
	}

	public String getThirdpartyParams() {
		return thirdpartyParams;
	}

	public void setThirdpartyParams(String thirdpartyParams) {
		this.thirdpartyParams = thirdpartyParams;
	}


	/**
	 * Walks the clause tree depth first, recursing into nested logic groups, so values of grouped
	 * conditions land in the same flat map.
	 */
	private void initParams(FieldLogic fedLog, Map<String, Object> tempParams) {
		List<WhereClause> list = fedLog.getWhereClauses();
		for (WhereClause clause : list) {
			if (clause instanceof QueryField) {
				QueryField queryField = (QueryField) clause;
				//空和非的暂时不处理
				if(QueryOP.IS_NULL.equals(queryField.getCompare())||QueryOP.NOTNULL.equals(queryField.getCompare())){
					continue;
				}
				String paramKey = queryField.getParam();
				// Only the text after the first dot is kept, e.g. "u.name_query_12345" becomes
				// "name_query_12345"; a later clause with the same key overwrites an earlier one.
				if (paramKey.indexOf(".") > -1) {
					paramKey = paramKey.substring(paramKey.indexOf(".") + 1);
				}
				tempParams.put(paramKey, queryField.getValue());
			} else if (clause instanceof FieldLogic) {
				FieldLogic fdTemp = (FieldLogic) clause;
				initParams(fdTemp, tempParams);
			}
		}
	}

	@Override
	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	public void setFieldSortList(List<FieldSort> fieldSortList) {
		this.fieldSortList = fieldSortList;
	}

	public List<String> getFieldGroupList() {
		return fieldGroupList;
	}

	public void setFieldGroupList(List<String> fieldGroupList) {
		this.fieldGroupList = fieldGroupList;
	}

	public List<String> getFieldFetchList() {
		return fieldFetchList;
	}

	public String[] toFieldFetchArray() {
		// Returns null rather than an empty array when no fetch fields are set; otherwise each
		// name is lower-cased.
		if (BeanUtils.isNotEmpty(this.fieldFetchList)) {
			String[] fieldFetchArray = new String[this.fieldFetchList.size()];
			int idx = 0;
			for (String fieldFetch : this.fieldFetchList) {
				fieldFetchArray[idx++] = fieldFetch.toLowerCase();
			}
			return fieldFetchArray;
		}

		return null;
	}

	public void setFieldFetchList(List<String> fieldFetchList) {
		this.fieldFetchList = fieldFetchList;
	}


	/**
	 * 增加一个过滤条件
	 *
	 * @param name      字段名
	 * @param queryType 字段查询类型，详见@see {@link QueryOP}
	 */
	public void addFilter(String name, QueryOP queryType) {
		// The clause gets a generated parameter name and null values.
		fieldLogic.getWhereClauses().add(new DefaultQueryField(name, this.createParam(name), queryType, null, null));
	}

	public void addFilter(String name, QueryOP queryType, FieldRelation fieldRelation) {
		fieldLogic.getWhereClauses().add(
				new DefaultQueryField(name, this.createParam(name), queryType, null, null, fieldRelation));
	}

	/**
	 * The given param is used as is, so it bypasses createParam and is not counted.
	 */
	public void addFilterWithRealValue(String name, String param, Object objVal, Object realObjVal, QueryOP queryOP) {
		fieldLogic.getWhereClauses().add(new DefaultQueryField(name, param, queryOP, objVal, realObjVal));
	}

	public void addFilterWithRealValue(String name, String param, Object objVal, Object realObjVal, QueryOP queryOP,
			FieldRelation fieldRelation) {
		fieldLogic.getWhereClauses().add(
				new DefaultQueryField(name, param, queryOP, objVal, realObjVal, fieldRelation));
	}


	public void addFilterWithRealValue(String name, Object objVal, Object realObjVal, QueryOP queryType) {
		fieldLogic.getWhereClauses()
				.add(new DefaultQueryField(name, this.createParam(name), queryType, objVal, realObjVal));
	}

	public void addFilterWithRealValue(String name, Object objVal, Object realObjVal, QueryOP queryType,
			FieldRelation fieldRelation) {
		fieldLogic.getWhereClauses().add(
				new DefaultQueryField(name, this.createParam(name), queryType, objVal, realObjVal, fieldRelation));
	}

	/**
	 * The nested logic is appended as a single clause; getParams recurses into it for its values.
	 */
	public void addGroup(FieldLogic fieldLogic) {
		this.fieldLogic.getWhereClauses().add(fieldLogic);
	}

	public void addParamsFilter(String key, Object obj) {
		// Raw parameters are merged after clause values in getParams, so an equal key here wins.
		params.put(key, obj);
	}

	public void addParamsFilter(Map<String, Object> params) {
		this.params.putAll(params);
	}

	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}

	@Override
	public String toString() {
		StringBuilder toStr = new StringBuilder("QueryFilter{");
		// Needs a non-null root logic, as fieldLogic is dereferenced directly.
		toStr.append("fieldLogic=").append(fieldLogic.toString());
		toStr.append(", fieldSortList=").append(Arrays.asList(fieldSortList));
		toStr.append(", params=").append(params);
		toStr.append(", page=").append(page);
		toStr.append('}');
		return toStr.toString();
	}
}
