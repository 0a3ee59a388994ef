/*
 * Collects validation errors, possibly added by parallel validators, and turns them into one
 * message.
 */
package com.lc.ibps.base.framework.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.validation.ObjectError;

import lombok.Getter;
import lombok.Setter;

/**
 * 验证错误集合。
 */
public class ValidationErrors {

	@Getter
	@Setter
	private int state;
	/** 并行验证时也会添加错误 */
	private final List<ObjectError> errors = new CopyOnWriteArrayList<>();

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public void addError(ObjectError error) {
		errors.add(error);
	}

	public void addErrors(List<ObjectError> errors) {
		this.errors.addAll(errors);
	}

	/**
	 * 过滤出仍需验证的对象：错误不指向具体对象，有错误后不再返回任何对象。
	 * @param dataObjects
	 * @return
	 */
	public List<Object> filterValidObjects(List<Object> dataObjects) {
		// All or nothing: a single error empties the result, and otherwise the same list instance
		// is returned, not a copy.
		return hasError() ? new ArrayList<>() : dataObjects;
	}

	/**
	 * 错误信息，用作异常信息。
	 */
	@Override
	public String toString() {
		// Messages are joined by ';', for example 'a;b' for two errors, and the result is an empty
		// string when there are none.
		return errors.stream().map(ObjectError::getDefaultMessage).collect(Collectors.joining(";"));
	}
}
