/*
 * Claims a key in a shared in-memory map so that only one handler at a time processes it. validate
 * records the current time under the key in the map named by value, and an existing, unexpired
 * claim produces an error. processAfterInvoke releases only the claim that this instance made.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.validation.ObjectError;

import lombok.Setter;

/**
 * 唯一处理验证器：在并发集合管理器中名为 value 的 Map 里占用键，其他验证器占用期间验证有错误。
 */
@Component("uniqueHandlerValidator")
@Scope("prototype")
public class UniqueHandlerValidator implements IHandlerValidator<UniqueHandlerValidation> {

	private final IConcurrentCollectionManager collectionManager;
	/** 占用的键 */
	@Setter
	private String key;
	/** 占用的类别，即 Map 名称 */
	@Setter
	private String value;
	/** 占用超过此时长后可被接管，为空时一直占用到释放 */
	@Setter
	private Long expire;
	@Setter
	private TimeUnit unit;
	/** 本验证器占用的时间，未占用时为空 */
	private Long lockedTime;

	public UniqueHandlerValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager collectionManager) {
		this.collectionManager = collectionManager;
	}

	@Override
	public HandlerValidationErrors validate(String key) {
		Map<String, Long> map = collectionManager.getMap(value);
		Long now = System.currentTimeMillis();
		Long holderTime = map.putIfAbsent(key, now);
		HandlerValidationErrors errors = new HandlerValidationErrors();
		// The claim is acquired when the key was free, or when expire is set, the holder is older
		// than expire, and the atomic replace still sees that holder's time. With expire 30
		// seconds, a claim made at 1000 ms is taken over at 40000 ms, since 39000 exceeds 30000.
		// unit must be set whenever expire is.
		if (null == holderTime || (null != expire && now - holderTime > unit.toMillis(expire) && map.replace(key, holderTime, now))) {
			this.key = key;
			lockedTime = now;
		} else {
			errors.addError(new ObjectError(key, String.format("'%s' is held by another handler.", key)));
		}
		return errors;
	}

	@Override
	public void processAfterInvoke() {
		if (null != lockedTime) {
			// Removing by both key and lockedTime leaves the entry alone if another validator has
			// since taken it over with its own time.
			collectionManager.getMap(value).remove(key, lockedTime);
			lockedTime = null;
		}
	}
}
