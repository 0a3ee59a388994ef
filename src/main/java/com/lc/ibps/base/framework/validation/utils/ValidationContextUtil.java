/*
 * Carries per-thread validation state. A MapUniquePropertyValidator is bound to the thread, then
 * run and cleared after the invoked work. parallelForEach copies the caller's thread-local values,
 * tenant id and database type onto pool threads, so actions there see the same context.
 */
package com.lc.ibps.base.framework.validation.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 验证上下文工具类
 * 用于提供获取多对象验证对象的方法
 */
public class ValidationContextUtil {

	/**
	 * It is inheritable, so threads created by a thread holding a validator start with that
	 * validator.
	 */
	private static final ThreadLocal<MapUniquePropertyValidator> contextLocal = new InheritableThreadLocal<MapUniquePropertyValidator>();
	
	/**
	 * 设置上下文
	 */
	public static void setLocal(MapUniquePropertyValidator context){
		contextLocal.set(context);
	}
	
	/**
	 * 获取本地变量验证上下文
	 * @return 当前线程的验证对象
	 */
	public static MapUniquePropertyValidator getLocal(){
		return contextLocal.get();
	}
	
	/**
	 * 处理调用后的数据验证
	 */
	public static void processAfterInvoke(){
		MapUniquePropertyValidator validator = contextLocal.get();
		if(validator==null){
			return;
		}
		
		try {
			validator.processAfterInvoke();
		} finally {
			// Removing in finally clears the binding even when the deferred checks throw, so a
			// reused thread never sees a stale validator.
			contextLocal.remove();
		}
	}

	/**
	 * 并行处理各项：其他线程上执行时带着当前线程的上下文（验证器的线程变量、当前租户、数据库类型），执行后移除
	 *
	 * @param items 处理的各项
	 * @param threadLocals 验证器的线程变量
	 * @param action 处理
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T> void parallelForEach(T[] items, List<ThreadLocal> threadLocals, Consumer<T> action) {
		Thread caller = Thread.currentThread();
		// Values are captured once on the caller before the stream starts, because pool threads
		// cannot read the caller's thread locals.
		List<Object> values = threadLocals.stream().map(ThreadLocal::get).collect(Collectors.toList());
		String tenantId = TenantContext.getCurrentTenantId();
		String dbType = DbUtil.getCurDBtype();
		Stream.of(items).parallel().forEach(item -> {
			// The caller thread also runs items in a parallel stream. It already holds the context
			// and must not have it removed afterwards.
			if (Thread.currentThread() == caller) {
				action.accept(item);
				return;
			}
			for (int i = 0; i < values.size(); i++) {
				threadLocals.get(i).set(values.get(i));
			}
			ITenantContext tenantContext = AppUtil.getBean(ITenantContext.class);
			tenantContext.setCurrentTenantId(tenantId);
			DbContextHolder.setDataSource(null, dbType);
			try {
				action.accept(item);
			} finally {
				threadLocals.forEach(ThreadLocal::remove);
				tenantContext.setCurrentTenantId(null);
				DbContextHolder.setDefaultDataSource();
			}
		});
	}
	
}
