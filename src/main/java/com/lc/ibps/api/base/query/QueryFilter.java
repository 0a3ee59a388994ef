/*
 * A serializable query description that bundles paging, named parameters, a tree of conditions and
 * sort fields; hasFilter reports whether a filter is present.
 */
package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 查询过滤器。
 */
public interface QueryFilter extends Serializable {

	boolean hasFilter();

	Page getPage();

	Map<String, Object> getParams();

	FieldLogic getFieldLogic();

	List<FieldSort> getFieldSortList();
}
