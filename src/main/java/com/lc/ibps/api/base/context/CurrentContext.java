/*
 * Supplies the id and IP address of the current user.
 */
package com.lc.ibps.api.base.context;

/**
 * 当前登录用户的上下文，由登录层提供。
 */
public interface CurrentContext {

	String getCurrentUserId();

	String getCurrentUserIp();
}
