/*
 * A where clause built from nested clauses, readable through getWhereClauses.
 */
package com.lc.ibps.api.base.query;

import java.util.List;

/**
 * 组合查询条件。
 */
public interface FieldLogic extends WhereClause {

	List<WhereClause> getWhereClauses();
}
