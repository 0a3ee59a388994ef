/*
 * Mutable Index model holding the table, index name, comment and column names, with Lombok
 * accessors that satisfy Index.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Index;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 索引
 */
@Getter
@Setter
public class DefaultIndex implements Index {

	private String tableName;
	private String indexName;
	private String indexComment;
	private List<String> columnList;
}
