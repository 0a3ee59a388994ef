package com.lc.ibps.base.db.ognl;

/**
 * mybatis映射文件中OGNL表达式(@Ognl@...)的工具类基类
 */
public class Ognl {
}
