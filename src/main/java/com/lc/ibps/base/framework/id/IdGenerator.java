package com.lc.ibps.base.framework.id;

/**
 * 主键生成器。
 *
 * @param <ID> 主键类型
 */
public interface IdGenerator<ID> {

	/**
	 * 生成新的主键。
	 * @return
	 */
	ID getId();
}
