/*
 * Immutable page request holding a page number and a page size; the no-argument form asks for page
 * 1 with 20 rows.
 */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.page.Page;

import lombok.Getter;

/**
 * 分页：页码与每页条数
 */
@Getter
public class DefaultPage implements Page {

	private final int page;
	private final int limit;

	public DefaultPage() {
		this(1, 20);
	}

	public DefaultPage(int page, int limit) {
		this.page = page;
		this.limit = limit;
	}
}
