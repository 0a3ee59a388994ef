/*
 * Key-value pair passed as the trailing varargs of the tenant SQL methods. Builder collects pairs
 * in insertion order, keeping duplicates, and build returns them as an array.
 */
package com.lc.ibps.base.framework.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 操作参数（键值对），如：数据源别名或租户ID -> schema。
 */
@Getter
@AllArgsConstructor
public class OperatorParamter {

	private String key;
	private String value;

	public static class Builder {
		private final List<OperatorParamter> paramters = new ArrayList<>();

		public static Builder create() {
			return new Builder();
		}

		public Builder add(String key, String value) {
			paramters.add(new OperatorParamter(key, value));
			return this;
		}

		public OperatorParamter[] build() {
			return paramters.toArray(new OperatorParamter[0]);
		}
	}
}
