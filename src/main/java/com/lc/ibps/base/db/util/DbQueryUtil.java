/*
 * Turns one query condition, given as an operation code, a field name and a raw string value, into
 * the pieces a query needs. getField gives the parameter key, getCompare gives the comparison, and
 * the getObjValue and getRealObjValue families give the converted value. The value and comparison
 * methods only look the code up in DbQueryRuleUtil's tables. Unknown codes fall back to EQUAL and
 * to a DefaultQueryValueFunction.
 */
package com.lc.ibps.base.db.util;

import cn.hutool.core.util.RandomUtil;

import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.base.query.QueryOperation;
import com.lc.ibps.base.db.functions.DefaultQueryValueFunction;
import com.lc.ibps.base.db.functions.QueryValueFunction;

import java.util.HashMap;
import java.util.Map;

public class DbQueryUtil {
    /**
     * 根据操作符生成的field
     * @param type 操作符
     * @param paramName 字段名称
     * @return 返回字段
     */
    public static String getField(String type,String paramName) {
        // Drops everything up to and including the first dot, so "t.age" becomes "age" and "a.b.c"
        // becomes "b.c". A null paramName throws NullPointerException here.
        if(paramName.indexOf(".")>-1){
            paramName = paramName.substring(paramName.indexOf(".")+1);
        }

        // Greater-than and greater-or-equal codes both give begin_name, and less-than and
        // less-or-equal codes both give end_name. This gives a lower and an upper bound on one
        // column distinct keys: age >= 18 and age <= 60 become begin_age and end_age. A null type
        // matches no branch.
        if (QueryOperation.LLS.operation().equals(type)
                || QueryOperation.NLS.operation().equals(type)
                || QueryOperation.DBLS.operation().equals(type)
                || QueryOperation.BDLS.operation().equals(type)
                || QueryOperation.FTLS.operation().equals(type)
                || QueryOperation.SNLS.operation().equals(type)
                || QueryOperation.DLS.operation().equals(type)) {
            return "begin_" + paramName;
        } else if (QueryOperation.LGT.operation().equals(type)
                || QueryOperation.NGT.operation().equals(type)
                || QueryOperation.DBGT.operation().equals(type)
                || QueryOperation.BDGT.operation().equals(type)
                || QueryOperation.FTGT.operation().equals(type)
                || QueryOperation.SNGT.operation().equals(type)
                || QueryOperation.DGT.operation().equals(type)) {
            return "end_" + paramName;
        } else if (QueryOperation.LL.operation().equals(type)
                || QueryOperation.NL.operation().equals(type)
                || QueryOperation.DBL.operation().equals(type)
                || QueryOperation.BDL.operation().equals(type)
                || QueryOperation.FTL.operation().equals(type)
                || QueryOperation.SNL.operation().equals(type)
                || QueryOperation.DL.operation().equals(type)) {
            return "begin_" + paramName;
        } else if (QueryOperation.LG.operation().equals(type)
                || QueryOperation.NG.operation().equals(type)
                || QueryOperation.DBG.operation().equals(type)
                || QueryOperation.BDG.operation().equals(type)
                || QueryOperation.FTG.operation().equals(type)
                || QueryOperation.SNG.operation().equals(type)
                || QueryOperation.DG.operation().equals(type)) {
            return "end_" + paramName;
        }else {// 相等的查询
            // Every other code, including unknown ones, keeps the bare name unless it is a
            // multi-value code.
            return getMultipleValueField(type,paramName);
        }
    }

    /**
     * 返回多值查询字段带随机数的字段
     * @param type 操作符
     * @param paramName 字段名称
     * @return 返回字段
     */
    public static String getMultipleValueField(String type, String paramName) {

        if(QueryOperation.SMV.operation().equals(type)
            || QueryOperation.SLMV.operation().equals(type)
            || QueryOperation.SLLMV.operation().equals(type)
            || QueryOperation.SLRMV.operation().equals(type)
            || QueryOperation.LMV.operation().equals(type)
            || QueryOperation.NMV.operation().equals(type)
            || QueryOperation.DBMV.operation().equals(type)
            || QueryOperation.BDMV.operation().equals(type)
            || QueryOperation.FTMV.operation().equals(type)
            || QueryOperation.SNMV.operation().equals(type)
            || QueryOperation.DMV.operation().equals(type)){
             // RandomUtil.randomInt excludes its upper bound, so the suffix runs from 10000 to
             // 99998, giving for example age_48213. Each call draws a fresh suffix, so the caller
             // must keep the returned name for binding its value rather than calling again.
             return paramName + "_" + RandomUtil.randomInt(10000,99999);
        }
        return paramName;
    }

    /**
     * getCompare:(比较符).
     */
    public static QueryOP getCompare(String type) {
        return DbQueryRuleUtil.getQueryOperationRules().getOrDefault(type,QueryOP.EQUAL);
    }

    public static Object getObjValue(String type,String paramValue) {
        return getObjValue(type, paramValue, null);
    }

    /**
     * 执行查询转换
     * @param type
     * @param paramValue
     * @param datefmt
     */
    public static Object getObjValue(String type,String paramValue,String datefmt) {
        // getOrDefault evaluates its fallback eagerly, so a new DefaultQueryValueFunction is built
        // on every call even when the code is found.
        return DbQueryRuleUtil.getQueryValueRules().getOrDefault(type, new DefaultQueryValueFunction()).execute(paramValue, datefmt);
    }


    /**
     * 此函数用于获取真实值
     * @param type
     * @param paramValue
     * @param datefmt
     */
    public static Object getRealObjValue(String type, String paramValue, String datefmt){
        // Performs the same lookup as getObjValue but calls executeOfRealValue on the converter
        // instead of execute.
        return DbQueryRuleUtil.getQueryValueRules().getOrDefault(type, new DefaultQueryValueFunction()).executeOfRealValue(paramValue, datefmt);
    }

    public static Object getObjValue(String type, String paramValue, String datefmt, Boolean isSame) {
        Map<String, Object> param = new HashMap<>();
        // The converter receives these options in a map under the keys datefmt and isSame, and
        // either value may be null.
        param.put("datefmt", datefmt);
        param.put("isSame", isSame);
        return DbQueryRuleUtil.getQueryValueRules().getOrDefault(type, new DefaultQueryValueFunction()).execute(paramValue, param);
    }

    /**
     * 此函数用于获取真实值
     * @param type
     * @param paramValue
     * @param datefmt
     * @param isSame
     */
    public static Object getRealObjValue(String type, String paramValue, String datefmt, Boolean isSame) {
        Map<String, Object> param = new HashMap<>();
        param.put("datefmt", datefmt);
        param.put("isSame", isSame);
        return DbQueryRuleUtil.getQueryValueRules().getOrDefault(type, new DefaultQueryValueFunction()).executeOfRealValue(paramValue, param);
    }
}
