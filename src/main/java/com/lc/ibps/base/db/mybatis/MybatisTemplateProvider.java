package com.lc.ibps.base.db.mybatis;

/**
 * mybatis模板类
 */
public class MybatisTemplateProvider {
}
