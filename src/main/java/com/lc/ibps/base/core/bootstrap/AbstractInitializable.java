/*
 * Base class for startup tasks. Spring Boot calls run once the context is ready and orders the
 * runners by getOrder, and run hands straight over to initialize. Subclasses also declare a type
 * and a delay, and may override the two tenant loaders, whose defaults return empty arrays so
 * callers can loop over them without null checks.
 */
package com.lc.ibps.base.core.bootstrap;

import com.lc.ibps.base.framework.model.OperatorParamter;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.Ordered;

/**
 * 启动初始化器基类：应用启动完成后按 getOrder() 顺序执行 initialize()。
 */
public abstract class AbstractInitializable implements ApplicationRunner, Ordered {

	@Override
	public abstract int getOrder();

	/**
	 * 初始化类型
	 */
	public abstract String getType();

	/**
	 * 延迟时间
	 */
	public abstract long getDelay();

	public abstract void initialize();

	@Override
	public void run(ApplicationArguments args) {
		// An exception thrown by initialize propagates out of run, and Spring Boot treats that as
		// a startup failure.
		initialize();
	}

	/**
	 * 加载租户的数据源别名与 schema，默认没有。
	 */
	protected OperatorParamter[] loadSchemas() {
		return new OperatorParamter[0];
	}

	/**
	 * 加载租户ID，默认没有。
	 */
	protected OperatorParamter[] loadTenantIds() {
		return new OperatorParamter[0];
	}
}
