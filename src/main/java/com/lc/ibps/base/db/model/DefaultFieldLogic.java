/*
 * Joins the SQL of its clauses with the relation's keyword and wraps the result in parentheses, so
 * groups can nest inside one another.
 */
package com.lc.ibps.base.db.model;

import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.WhereClause;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * 条件组合：各条件按关系(AND/OR)连接
 */
public class DefaultFieldLogic implements FieldLogic {

	private final FieldRelation fieldRelation;
	@Getter
	private final List<WhereClause> whereClauses = new ArrayList<>();

	public DefaultFieldLogic() {
		this(FieldRelation.AND);
	}

	public DefaultFieldLogic(FieldRelation fieldRelation) {
		this.fieldRelation = fieldRelation;
	}

	@Override
	public String getSql() {
		// Blank clause SQL is skipped, so clauses a, blank and b under OR give (a OR b).
		String sql = whereClauses.stream()
				.map(WhereClause::getSql)
				.filter(StringUtil::isNotBlank)
				.collect(Collectors.joining(" " + fieldRelation.value() + " "));
		// When no clause yields SQL, the result is empty text rather than (), so callers can leave
		// the group out.
		return sql.isEmpty() ? "" : "(" + sql + ")";
	}
}
