/*
 * Local store of named concurrent maps used for claim tracking. Maps are created on first use, and
 * removeMapName drops a map only when it is empty.
 */
package com.lc.ibps.base.framework.validation.impl;

import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 默认的并发集合管理器（本地内存）。
 */
@Component("defaultConcurrentCollectionManager")
public class DefaultConcurrentCollectionManager implements IConcurrentCollectionManager {

	private final Map<String, Map<String, Long>> maps = new ConcurrentHashMap<>();

	@Override
	public Map<String, Long> getMap(String mapName) {
		// computeIfAbsent makes creation atomic, so concurrent callers asking for one name share
		// the same map.
		return maps.computeIfAbsent(mapName, name -> new ConcurrentHashMap<>());
	}

	@Override
	public void removeMapName(String mapName) {
		// 其他验证器仍持有的值不能移除：只移除已空的 Map
		maps.computeIfPresent(mapName, (name, map) -> map.isEmpty() ? null : map);
	}
}
