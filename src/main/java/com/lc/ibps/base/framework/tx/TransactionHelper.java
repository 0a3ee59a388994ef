/*
 * Helpers around Spring transaction synchronization: check whether it is active, and register a
 * callback that runs after the surrounding transaction commits or rolls back.
 */
package com.lc.ibps.base.framework.tx;

import java.util.function.Consumer;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务辅助类。
 */
public class TransactionHelper {

	/**
	 * 当前是否在事务中。
	 * @return
	 */
	public static boolean inTransactionScope() {
		// Tests whether synchronization is active, not whether a physical transaction exists.
		// doAfterCompletion needs this to be true, because Spring's registerSynchronization throws
		// IllegalStateException otherwise.
		return TransactionSynchronizationManager.isSynchronizationActive();
	}

	/**
	 * 事务完成后执行，参数为完成状态（{@link TransactionSynchronization#STATUS_COMMITTED} 等）。
	 * @param callback
	 */
	public static void doAfterCompletion(Consumer<Integer> callback) {
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCompletion(int status) {
				// status is STATUS_COMMITTED, STATUS_ROLLED_BACK or STATUS_UNKNOWN.
				callback.accept(status);
			}
		});
	}
}
