/*
 * Reads a named field of an object by reflection and substitutes a type default when the value is
 * null. A String gets an empty string, an Integer gets 0 and a Long gets 0L. Any other field type
 * raises a BaseException carrying the type name.
 */
package com.lc.ibps.base.framework.validation.utils;

import cn.hutool.core.exceptions.UtilException;
import cn.hutool.core.util.ReflectUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;

import java.lang.reflect.Field;

public class ReflectionUtil {
	
    /**
     * 获取字段值 字段值为null，直接以默认值代替
     *
     * @param entity
     *            目标对象
     * @param fieldName
     *            字段名称
     * @return 字段值或默认值
     * @throws UtilException
     */
	public static Object getFieldValueIfNullReturnDefault(Object entity, String fieldName) throws UtilException {
        Object obj = ReflectUtil.getFieldValue(entity, fieldName);
        if (obj != null) {
            return obj;
        }
        // The field is looked up only on null, so its declared type picks the default. For
        // example, a null Long yields 0L, while a null Double throws.
        Field field = ReflectUtil.getField(entity.getClass(), fieldName);

        if (field.getType().equals(String.class)) {
            obj = "";
        } else if (field.getType().equals(Integer.class)) {
            obj = 0;
        } else if (field.getType().equals(Long.class)) {
            obj = 0l;
        } else {
            throw new BaseException(
                    StateEnum.ERROR_SYSTEM_IF_NO_HANDLER_DEFAULT_VALUE.getCode(),
                    String.format(StateEnum.ERROR_SYSTEM_IF_NO_HANDLER_DEFAULT_VALUE.getText(), field.getType().getName()),
                    new Object[]{field.getType().getName()});
        }
        return obj;
    }
	
}
