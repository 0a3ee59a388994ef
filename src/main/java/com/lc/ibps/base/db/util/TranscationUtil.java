/*
 * Logs, at debug level only, the name of the transaction that Spring's transaction synchronization
 * has bound to the current thread.
 */
package com.lc.ibps.base.db.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TranscationUtil {
	private static Logger LOGGER = LoggerFactory.getLogger(TranscationUtil.class);
	
	public static void printCurrentTransactionName(){
		String txName = TransactionSynchronizationManager.getCurrentTransactionName();
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("######Current transaction name is {}.", txName);
		}
	}
}
