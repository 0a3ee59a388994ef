/*
 * Builds, once at class load, two read-only lookup tables keyed by the string code of each
 * QueryOperation constant. One gives the SQL comparison (QueryOP) that a code stands for. The
 * other gives the QueryValueFunction that turns the raw request string into the bound parameter
 * value. DbQueryUtil reads both tables through the two getters, so a code's comparison and its
 * value conversion are picked separately but from the same key. Both builders are filled over the
 * same codes in the same order. A new code therefore has to be added to both, or one of the
 * lookups falls back to its caller's default.
 */
package com.lc.ibps.base.db.util;

import com.google.common.collect.ImmutableMap;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.base.query.QueryOperation;
import com.lc.ibps.base.db.functions.BigDecimalQueryValueFunction;
import com.lc.ibps.base.db.functions.BigDemimalInQueryValueFunction;
import com.lc.ibps.base.db.functions.DateBetweenQueryValueFunction;
import com.lc.ibps.base.db.functions.DateInQueryValueFunction;
import com.lc.ibps.base.db.functions.DateQueryValueFunction;
import com.lc.ibps.base.db.functions.DefaultQueryValueFunction;
import com.lc.ibps.base.db.functions.DoubleInQueryValueFunction;
import com.lc.ibps.base.db.functions.DoubleQueryValueFunction;
import com.lc.ibps.base.db.functions.FloatInQueryValueFunction;
import com.lc.ibps.base.db.functions.FloatQueryValueFunction;
import com.lc.ibps.base.db.functions.IntegerInQueryValueFunction;
import com.lc.ibps.base.db.functions.IntegerQueryValueFunction;
import com.lc.ibps.base.db.functions.LeftLikeQueryValueFunction;
import com.lc.ibps.base.db.functions.LikeQueryValueFunction;
import com.lc.ibps.base.db.functions.LongInQueryValueFunction;
import com.lc.ibps.base.db.functions.LongQueryValueFunction;
import com.lc.ibps.base.db.functions.NullQueryValueFunction;
import com.lc.ibps.base.db.functions.QueryValueFunction;
import com.lc.ibps.base.db.functions.RightLikeQueryValueFunction;
import com.lc.ibps.base.db.functions.ShortInQueryValueFunction;
import com.lc.ibps.base.db.functions.ShortQueryValueFunction;

import java.util.Map;

/**
 * Holds only static tables and static getters, and nothing here is ever instantiated. Negated
 * operators reuse their positive partner's converter: SLLN and SLL both get a
 * LeftLikeQueryValueFunction, and SLN and SL both get a LikeQueryValueFunction. The negation is
 * therefore carried only by the QueryOP side. The empty and null codes SIE, SNE, ISN and ISNN all
 * use NullQueryValueFunction. The numeric range codes, such as LBA or BDNBA, reuse the matching In
 * converter, while the date range codes DBA and DNBA use DateBetweenQueryValueFunction rather than
 * DateInQueryValueFunction.
 */
public class DbQueryRuleUtil {

	/**
	 * Maps each operation code to its comparison, and many codes share one QueryOP. Every typed
	 * equality code, SMV and the typed multi-value codes LMV to DMV map to EQUAL. The string
	 * multi-value codes SLMV, SLLMV and SLRMV map to LIKE, LEFT_LIKE and RIGHT_LIKE. The codes
	 * ending in LS map to GREAT and those ending in GT map to LESS, which DbQueryUtil.getField
	 * mirrors by naming their parameters begin_ and end_. For example, the code of BDLS yields
	 * GREAT here and a BigDecimalQueryValueFunction in the value table.
	 */
	private static Map<String, QueryOP> queryOperationRules;

	/**
	 * Maps each operation code to the converter applied to its raw string value. Each entry gets
	 * its own converter instance, created once at class load. Every later lookup of that code
	 * returns the same instance, so one converter serves all callers and threads querying with
	 * that code. Because the tables come from ImmutableMap builders, a repeated code makes build()
	 * throw IllegalArgumentException and a null key or value makes put throw NullPointerException.
	 * Either failure surfaces as an ExceptionInInitializerError the first time the class is used.
	 */
	private static Map<String, QueryValueFunction> queryValueRules;

	static {
		// 操作符规则
		queryOperationRules = ImmutableMap.<String, QueryOP>builder()
				// 空（字符串）
				.put(QueryOperation.SIE.operation(), QueryOP.IS_EMPTY)
				// 非空（字符串）
				.put(QueryOperation.SNE.operation(), QueryOP.NOTEMPTY)
				// 空（非字符串）
				.put(QueryOperation.ISN.operation(), QueryOP.IS_NULL)
				// 非空（非字符串）
				.put(QueryOperation.ISNN.operation(), QueryOP.NOTNULL)
				// 左模糊（字符串）
				.put(QueryOperation.SLL.operation(), QueryOP.LEFT_LIKE)
				// 左非模糊（字符串）
				.put(QueryOperation.SLLN.operation(), QueryOP.NOT_LEFT_LIKE)
				// 右模糊（字符串）
				.put(QueryOperation.SLR.operation(), QueryOP.RIGHT_LIKE)
				// 右非模糊（字符串）
				.put(QueryOperation.SLRN.operation(), QueryOP.NOT_RIGHT_LIKE)
				// 模糊（字符串）
				.put(QueryOperation.SL.operation(), QueryOP.LIKE)
				// 非模糊（字符串）
				.put(QueryOperation.SLN.operation(), QueryOP.NOTLIKE)
				// 在指定值内（字符串）
				.put(QueryOperation.SIN.operation(), QueryOP.IN)
				// 不在指定值内（字符串）
				.put(QueryOperation.SNIN.operation(), QueryOP.NOTIN)
				// 多值查询（字符串）equal方式
				.put(QueryOperation.SMV.operation(), QueryOP.EQUAL)
				// 多值查询（字符串）like方式
				.put(QueryOperation.SLMV.operation(), QueryOP.LIKE)
				// 多值查询（字符串）leftLike方式
				.put(QueryOperation.SLLMV.operation(), QueryOP.LEFT_LIKE)
				// 多值查询（字符串）rightLike方式
				.put(QueryOperation.SLRMV.operation(), QueryOP.RIGHT_LIKE)
				// 等于（字符串）
				.put(QueryOperation.S.operation(), QueryOP.EQUAL)
				// 等于（长整型）
				.put(QueryOperation.L.operation(), QueryOP.EQUAL)
				// 等于（整型）
				.put(QueryOperation.N.operation(), QueryOP.EQUAL)
				// 等于（短整型）
				.put(QueryOperation.SN.operation(), QueryOP.EQUAL)
				// 等于（双精度浮点）
				.put(QueryOperation.DB.operation(), QueryOP.EQUAL)
				// 等于（单精度浮点）
				.put(QueryOperation.FT.operation(), QueryOP.EQUAL)
				// 等于（大数字）
				.put(QueryOperation.BD.operation(), QueryOP.EQUAL)
				// 等于（日期）
				.put(QueryOperation.D.operation(), QueryOP.EQUAL)
				// 不等于（字符串）
				.put(QueryOperation.NE.operation(), QueryOP.NOT_EQUAL)
				// 不等于（长整型）
				.put(QueryOperation.LN.operation(), QueryOP.NOT_EQUAL)
				// 不等于（整型）
				.put(QueryOperation.NN.operation(), QueryOP.NOT_EQUAL)
				// 不等于（短整型）
				.put(QueryOperation.SNN.operation(), QueryOP.NOT_EQUAL)
				// 不等于（双精度浮点）
				.put(QueryOperation.DBN.operation(), QueryOP.NOT_EQUAL)
				// 不等于（单精度浮点）
				.put(QueryOperation.FTN.operation(), QueryOP.NOT_EQUAL)
				// 不等于（大数字）
				.put(QueryOperation.BDN.operation(), QueryOP.NOT_EQUAL)
				// 不等于（日期）
				.put(QueryOperation.DN.operation(), QueryOP.NOT_EQUAL)
				// 大于（长整型）
				.put(QueryOperation.LLS.operation(), QueryOP.GREAT)
				// 大于（整型）
				.put(QueryOperation.NLS.operation(), QueryOP.GREAT)
				// 大于（短整型）
				.put(QueryOperation.SNLS.operation(), QueryOP.GREAT)
				// 大于（双精度浮点）
				.put(QueryOperation.DBLS.operation(), QueryOP.GREAT)
				// 大于（单精度浮点）
				.put(QueryOperation.FTLS.operation(), QueryOP.GREAT)
				// 大于（大数字）
				.put(QueryOperation.BDLS.operation(), QueryOP.GREAT)
				// 大于（日期）
				.put(QueryOperation.DLS.operation(), QueryOP.GREAT)
				// 小于（长整型）
				.put(QueryOperation.LGT.operation(), QueryOP.LESS)
				// 小于（整型）
				.put(QueryOperation.NGT.operation(), QueryOP.LESS)
				// 小于（短整型）
				.put(QueryOperation.SNGT.operation(), QueryOP.LESS)
				// 小于（双精度浮点）
				.put(QueryOperation.DBGT.operation(), QueryOP.LESS)
				// 小于（单精度浮点）
				.put(QueryOperation.FTGT.operation(), QueryOP.LESS)
				// 小于（大数字）
				.put(QueryOperation.BDGT.operation(), QueryOP.LESS)
				// 小于（日期）
				.put(QueryOperation.DGT.operation(), QueryOP.LESS)
				// 大于等于（长整型）
				.put(QueryOperation.LL.operation(), QueryOP.GREAT_EQUAL)
				// 大于等于（整型）
				.put(QueryOperation.NL.operation(), QueryOP.GREAT_EQUAL)
				// 大于等于（短整型）
				.put(QueryOperation.SNL.operation(), QueryOP.GREAT_EQUAL)
				// 大于等于（双精度浮点）
				.put(QueryOperation.DBL.operation(), QueryOP.GREAT_EQUAL)
				// 大于等于（单精度浮点）
				.put(QueryOperation.FTL.operation(), QueryOP.GREAT_EQUAL)
				// 大于等于（大数字）
				.put(QueryOperation.BDL.operation(), QueryOP.GREAT_EQUAL)
				// 大于等于（日期）
				.put(QueryOperation.DL.operation(), QueryOP.GREAT_EQUAL)
				// 小于等于（长整型）
				.put(QueryOperation.LG.operation(), QueryOP.LESS_EQUAL)
				// 小于等于（整型）
				.put(QueryOperation.NG.operation(), QueryOP.LESS_EQUAL)
				// 小于等于（短整型）
				.put(QueryOperation.SNG.operation(), QueryOP.LESS_EQUAL)
				// 小于等于（双精度浮点）
				.put(QueryOperation.DBG.operation(), QueryOP.LESS_EQUAL)
				// 小于等于（单精度浮点）
				.put(QueryOperation.FTG.operation(), QueryOP.LESS_EQUAL)
				// 小于等于（大数字）
				.put(QueryOperation.BDG.operation(), QueryOP.LESS_EQUAL)
				// 小于等于（日期）
				.put(QueryOperation.DG.operation(), QueryOP.LESS_EQUAL)
				// 在指定值内（长整型）
				.put(QueryOperation.LIN.operation(), QueryOP.IN)
				// 在指定值内（整型）
				.put(QueryOperation.NIN.operation(), QueryOP.IN)
				// 在指定值内（短整型）
				.put(QueryOperation.SNIIN.operation(), QueryOP.IN)
				// 在指定值内（双精度浮点）
				.put(QueryOperation.DBIN.operation(), QueryOP.IN)
				// 在指定值内（单精度浮点）
				.put(QueryOperation.FTIN.operation(), QueryOP.IN)
				// 在指定值内（大数字）
				.put(QueryOperation.BDIN.operation(), QueryOP.IN)
				// 在指定值内（日期）
				.put(QueryOperation.DIN.operation(), QueryOP.IN)
				// 不在指定值内（长整型）
				.put(QueryOperation.LNIN.operation(), QueryOP.NOTIN)
				// 不在指定值内（整型）
				.put(QueryOperation.NNIN.operation(), QueryOP.NOTIN)
				// 不在指定值内（短整型）
				.put(QueryOperation.SNNIN.operation(), QueryOP.NOTIN)
				// 不在指定值内（双精度浮点）
				.put(QueryOperation.DBNIN.operation(), QueryOP.NOTIN)
				// 不在指定值内（单精度浮点）
				.put(QueryOperation.FTNIN.operation(), QueryOP.NOTIN)
				// 不在指定值内（大数字）
				.put(QueryOperation.BDNIN.operation(), QueryOP.NOTIN)
				// 不在指定值内（日期）
				.put(QueryOperation.DNIN.operation(), QueryOP.NOTIN)
				// 多值查询（长整型）
				.put(QueryOperation.LMV.operation(), QueryOP.EQUAL)
				// 多值查询（整型）
				.put(QueryOperation.NMV.operation(), QueryOP.EQUAL)
				// 多值查询（短整型）
				.put(QueryOperation.SNMV.operation(), QueryOP.EQUAL)
				// 多值查询（双精度浮点）
				.put(QueryOperation.DBMV.operation(), QueryOP.EQUAL)
				// 多值查询（单精度浮点）
				.put(QueryOperation.FTMV.operation(), QueryOP.EQUAL)
				// 多值查询（大数字）
				.put(QueryOperation.BDMV.operation(), QueryOP.EQUAL)
				// 多值查询（日期）
				.put(QueryOperation.DMV.operation(), QueryOP.EQUAL)
				// 指定范围内（长整型）
				.put(QueryOperation.LBA.operation(), QueryOP.BETWEEN)
				// 指定范围内（整型）
				.put(QueryOperation.NBA.operation(), QueryOP.BETWEEN)
				// 指定范围内（短整型）
				.put(QueryOperation.SNBA.operation(), QueryOP.BETWEEN)
				// 指定范围内（双精度浮点）
				.put(QueryOperation.DBBA.operation(), QueryOP.BETWEEN)
				// 指定范围内（单精度浮点）
				.put(QueryOperation.FTBA.operation(), QueryOP.BETWEEN)
				// 指定范围内（大数字）
				.put(QueryOperation.BDBA.operation(), QueryOP.BETWEEN)
				// 指定范围内（日期）
				.put(QueryOperation.DBA.operation(), QueryOP.BETWEEN)
				// 不在范围内（长整型）
				.put(QueryOperation.LNBA.operation(), QueryOP.NOTBETWEEN)
				// 不在范围内（整型）
				.put(QueryOperation.NNBA.operation(), QueryOP.NOTBETWEEN)
				// 不在范围内（短整型）
				.put(QueryOperation.SNNBA.operation(), QueryOP.NOTBETWEEN)
				// 不在范围内（双精度浮点）
				.put(QueryOperation.DBNBA.operation(), QueryOP.NOTBETWEEN)
				// 不在范围内（单精度浮点）
				.put(QueryOperation.FTNBA.operation(), QueryOP.NOTBETWEEN)
				// 不在范围内（大数字）
				.put(QueryOperation.BDNBA.operation(), QueryOP.NOTBETWEEN)
				// 不在范围内（日期）
				.put(QueryOperation.DNBA.operation(), QueryOP.NOTBETWEEN)
				.build();

		// 参数值转换规则
		queryValueRules = ImmutableMap.<String, QueryValueFunction>builder()
				// 空（字符串）
				.put(QueryOperation.SIE.operation(), new NullQueryValueFunction())
				// 非空（字符串）
				.put(QueryOperation.SNE.operation(), new NullQueryValueFunction())
				// 空（非字符串）
				.put(QueryOperation.ISN.operation(), new NullQueryValueFunction())
				// 非空（非字符串）
				.put(QueryOperation.ISNN.operation(), new NullQueryValueFunction())
				// 左模糊（字符串）
				.put(QueryOperation.SLL.operation(), new LeftLikeQueryValueFunction())
				// 左非模糊（字符串）
				.put(QueryOperation.SLLN.operation(), new LeftLikeQueryValueFunction())
				// 右模糊（字符串）
				.put(QueryOperation.SLR.operation(), new RightLikeQueryValueFunction())
				// 右非模糊（字符串）
				.put(QueryOperation.SLRN.operation(), new RightLikeQueryValueFunction())
				// 模糊（字符串）
				.put(QueryOperation.SL.operation(), new LikeQueryValueFunction())
				// 非模糊（字符串）
				.put(QueryOperation.SLN.operation(), new LikeQueryValueFunction())
				// 在指定值内（字符串）
				.put(QueryOperation.SIN.operation(), new DefaultQueryValueFunction())
				// 不在指定值内（字符串）
				.put(QueryOperation.SNIN.operation(), new DefaultQueryValueFunction())
				// 多值查询（字符串）equal方式
				.put(QueryOperation.SMV.operation(), new DefaultQueryValueFunction())
				// 多值查询（字符串）like方式
				.put(QueryOperation.SLMV.operation(), new LikeQueryValueFunction())
				// 多值查询（字符串）leftLike方式
				.put(QueryOperation.SLLMV.operation(), new LeftLikeQueryValueFunction())
				// 多值查询（字符串）rightLike方式
				.put(QueryOperation.SLRMV.operation(), new RightLikeQueryValueFunction())
				// 等于（字符串）
				.put(QueryOperation.S.operation(), new DefaultQueryValueFunction())
				// 等于（长整型）
				.put(QueryOperation.L.operation(), new LongQueryValueFunction())
				// 等于（整型）
				.put(QueryOperation.N.operation(), new IntegerQueryValueFunction())
				// 等于（短整型）
				.put(QueryOperation.SN.operation(), new ShortQueryValueFunction())
				// 等于（双精度浮点）
				.put(QueryOperation.DB.operation(), new DoubleQueryValueFunction())
				// 等于（单精度浮点）
				.put(QueryOperation.FT.operation(), new FloatQueryValueFunction())
				// 等于（大数字）
				.put(QueryOperation.BD.operation(), new BigDecimalQueryValueFunction())
				// 等于（日期）
				.put(QueryOperation.D.operation(), new DateQueryValueFunction())
				// 不等于（字符串）
				.put(QueryOperation.NE.operation(), new DefaultQueryValueFunction())
				// 不等于（长整型）
				.put(QueryOperation.LN.operation(), new LongQueryValueFunction())
				// 不等于（整型）
				.put(QueryOperation.NN.operation(), new IntegerQueryValueFunction())
				// 不等于（短整型）
				.put(QueryOperation.SNN.operation(), new ShortQueryValueFunction())
				// 不等于（双精度浮点）
				.put(QueryOperation.DBN.operation(), new DoubleQueryValueFunction())
				// 不等于（单精度浮点）
				.put(QueryOperation.FTN.operation(), new FloatQueryValueFunction())
				// 不等于（大数字）
				.put(QueryOperation.BDN.operation(), new BigDecimalQueryValueFunction())
				// 不等于（日期）
				.put(QueryOperation.DN.operation(), new DateQueryValueFunction())
				// 大于（长整型）
				.put(QueryOperation.LLS.operation(), new LongQueryValueFunction())
				// 大于（整型）
				.put(QueryOperation.NLS.operation(), new IntegerQueryValueFunction())
				// 大于（短整型）
				.put(QueryOperation.SNLS.operation(), new ShortQueryValueFunction())
				// 大于（双精度浮点）
				.put(QueryOperation.DBLS.operation(), new DoubleQueryValueFunction())
				// 大于（单精度浮点）
				.put(QueryOperation.FTLS.operation(), new FloatQueryValueFunction())
				// 大于（大数字）
				.put(QueryOperation.BDLS.operation(), new BigDecimalQueryValueFunction())
				// 大于（日期）
				.put(QueryOperation.DLS.operation(), new DateQueryValueFunction())
				// 小于（长整型）
				.put(QueryOperation.LGT.operation(), new LongQueryValueFunction())
				// 小于（整型）
				.put(QueryOperation.NGT.operation(), new IntegerQueryValueFunction())
				// 小于（短整型）
				.put(QueryOperation.SNGT.operation(), new ShortQueryValueFunction())
				// 小于（双精度浮点）
				.put(QueryOperation.DBGT.operation(), new DoubleQueryValueFunction())
				// 小于（单精度浮点）
				.put(QueryOperation.FTGT.operation(), new FloatQueryValueFunction())
				// 小于（大数字）
				.put(QueryOperation.BDGT.operation(), new BigDecimalQueryValueFunction())
				// 小于（日期）
				.put(QueryOperation.DGT.operation(), new DateQueryValueFunction())
				// 大于等于（长整型）
				.put(QueryOperation.LL.operation(), new LongQueryValueFunction())
				// 大于等于（整型）
				.put(QueryOperation.NL.operation(), new IntegerQueryValueFunction())
				// 大于等于（短整型）
				.put(QueryOperation.SNL.operation(), new ShortQueryValueFunction())
				// 大于等于（双精度浮点）
				.put(QueryOperation.DBL.operation(), new DoubleQueryValueFunction())
				// 大于等于（单精度浮点）
				.put(QueryOperation.FTL.operation(), new FloatQueryValueFunction())
				// 大于等于（大数字）
				.put(QueryOperation.BDL.operation(), new BigDecimalQueryValueFunction())
				// 大于等于（日期）
				.put(QueryOperation.DL.operation(), new DateQueryValueFunction())
				// 小于等于（长整型）
				.put(QueryOperation.LG.operation(), new LongQueryValueFunction())
				// 小于等于（整型）
				.put(QueryOperation.NG.operation(), new IntegerQueryValueFunction())
				// 小于等于（短整型）
				.put(QueryOperation.SNG.operation(), new ShortQueryValueFunction())
				// 小于等于（双精度浮点）
				.put(QueryOperation.DBG.operation(), new DoubleQueryValueFunction())
				// 小于等于（单精度浮点）
				.put(QueryOperation.FTG.operation(), new FloatQueryValueFunction())
				// 小于等于（大数字）
				.put(QueryOperation.BDG.operation(), new BigDecimalQueryValueFunction())
				// 小于等于（日期）
				.put(QueryOperation.DG.operation(), new DateQueryValueFunction())
				// 在指定值内（长整型）
				.put(QueryOperation.LIN.operation(), new LongInQueryValueFunction())
				// 在指定值内（整型）
				.put(QueryOperation.NIN.operation(), new IntegerInQueryValueFunction())
				// 在指定值内（短整型）
				.put(QueryOperation.SNIIN.operation(), new ShortInQueryValueFunction())
				// 在指定值内（双精度浮点）
				.put(QueryOperation.DBIN.operation(), new DoubleInQueryValueFunction())
				// 在指定值内（单精度浮点）
				.put(QueryOperation.FTIN.operation(), new FloatInQueryValueFunction())
				// 在指定值内（大数字）
				.put(QueryOperation.BDIN.operation(), new BigDemimalInQueryValueFunction())
				// 在指定值内（日期）
				.put(QueryOperation.DIN.operation(), new DateInQueryValueFunction())
				// 不在指定值内（长整型）
				.put(QueryOperation.LNIN.operation(), new LongInQueryValueFunction())
				// 不在指定值内（整型）
				.put(QueryOperation.NNIN.operation(), new IntegerInQueryValueFunction())
				// 不在指定值内（短整型）
				.put(QueryOperation.SNNIN.operation(), new ShortInQueryValueFunction())
				// 不在指定值内（双精度浮点）
				.put(QueryOperation.DBNIN.operation(), new DoubleInQueryValueFunction())
				// 不在指定值内（单精度浮点）
				.put(QueryOperation.FTNIN.operation(), new FloatInQueryValueFunction())
				// 不在指定值内（大数字）
				.put(QueryOperation.BDNIN.operation(), new BigDemimalInQueryValueFunction())
				// 不在指定值内（日期）
				.put(QueryOperation.DNIN.operation(), new DateInQueryValueFunction())
				// 多值查询（长整型）
				.put(QueryOperation.LMV.operation(), new LongQueryValueFunction())
				// 多值查询（整型）
				.put(QueryOperation.NMV.operation(), new IntegerQueryValueFunction())
				// 多值查询（短整型）
				.put(QueryOperation.SNMV.operation(), new ShortQueryValueFunction())
				// 多值查询（双精度浮点）
				.put(QueryOperation.DBMV.operation(), new DoubleQueryValueFunction())
				// 多值查询（单精度浮点）
				.put(QueryOperation.FTMV.operation(), new FloatQueryValueFunction())
				// 多值查询（大数字）
				.put(QueryOperation.BDMV.operation(), new BigDecimalQueryValueFunction())
				// 多值查询（日期）
				.put(QueryOperation.DMV.operation(), new DateQueryValueFunction())
				// 指定范围内（长整型）
				.put(QueryOperation.LBA.operation(), new LongInQueryValueFunction())
				// 指定范围内（整型）
				.put(QueryOperation.NBA.operation(), new IntegerInQueryValueFunction())
				// 指定范围内（短整型）
				.put(QueryOperation.SNBA.operation(), new ShortInQueryValueFunction())
				// 指定范围内（双精度浮点）
				.put(QueryOperation.DBBA.operation(), new DoubleInQueryValueFunction())
				// 指定范围内（单精度浮点）
				.put(QueryOperation.FTBA.operation(), new FloatInQueryValueFunction())
				// 指定范围内（大数字）
				.put(QueryOperation.BDBA.operation(), new BigDemimalInQueryValueFunction())
				// 指定范围内（日期）
				.put(QueryOperation.DBA.operation(), new DateBetweenQueryValueFunction())
				// 不在范围内（长整型）
				.put(QueryOperation.LNBA.operation(), new LongInQueryValueFunction())
				// 不在范围内（整型）
				.put(QueryOperation.NNBA.operation(), new IntegerInQueryValueFunction())
				// 不在范围内（短整型）
				.put(QueryOperation.SNNBA.operation(), new ShortInQueryValueFunction())
				// 不在范围内（双精度浮点）
				.put(QueryOperation.DBNBA.operation(), new DoubleInQueryValueFunction())
				// 不在范围内（单精度浮点）
				.put(QueryOperation.FTNBA.operation(), new FloatInQueryValueFunction())
				// 不在范围内（大数字）
				.put(QueryOperation.BDNBA.operation(), new BigDemimalInQueryValueFunction())
				// 不在范围内（日期）
				.put(QueryOperation.DNBA.operation(), new DateBetweenQueryValueFunction())
				.build();
	}

	/**
	 * Returns the shared table itself. Since it is an ImmutableMap, a caller's put or remove
	 * throws UnsupportedOperationException instead of changing lookups for everyone else. get
	 * returns null for a code that is not in the table, which is why DbQueryUtil.getCompare uses
	 * getOrDefault with EQUAL as the fallback.
	 */
	public static Map<String, QueryOP> getQueryOperationRules() {
		// Iterating the returned map visits codes in builder order: the string codes come first,
		// then the typed codes grouped by comparison.
		return queryOperationRules;
	}

	/**
	 * Returns the shared immutable converter table. A missing code yields null from get, so
	 * DbQueryUtil's value methods substitute a DefaultQueryValueFunction for unknown codes.
	 */
	public static Map<String, QueryValueFunction> getQueryValueRules() {
		return queryValueRules;
	}

}
