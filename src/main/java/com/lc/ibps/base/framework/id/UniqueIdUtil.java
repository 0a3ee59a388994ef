/*
 * Issues Hutool snowflake IDs as decimal strings that are unique and roughly ordered by time.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一ID工具类（雪花算法）。
 */
public class UniqueIdUtil {

	/**
	 * 生成新的唯一ID。
	 * @return
	 */
	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
