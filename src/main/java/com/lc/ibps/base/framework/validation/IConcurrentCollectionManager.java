package com.lc.ibps.base.framework.validation;

import java.util.Map;

/**
 * 并发集合管理器：按名称管理共享的并发 Map。
 */
public interface IConcurrentCollectionManager {

	/**
	 * 获取指定名称的 Map，不存在时创建。
	 * @param mapName
	 * @return
	 */
	Map<String, Long> getMap(String mapName);

	/**
	 * 移除指定名称的 Map。
	 * @param mapName
	 */
	void removeMapName(String mapName);
}
