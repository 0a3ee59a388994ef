/*
 * Pairs each error state with a fixed numeric code and a message text, read through getCode and
 * getText. The leading digit of the code groups the states: 1 for missing parameters, 2 for SQL, 3
 * for data, 4 for uniqueness-check functions, 5 for tenants, 6 for system and validation checks,
 * and 7 for mapping-layer exceptions.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及其描述。
 * <p>
 * 描述会作为 String.format 的格式串（%s）或国际化键使用。
 */
public enum StateEnum {

	ERROR_PARAMETER_DATAMAP_REQUIRED(10001, "数据（dataMap）不能为空"),
	ERROR_PARAMETER_DATAOBJECT_REQUIRED(10002, "数据对象（dataObject）不能为空"),
	ERROR_PARAMETER_ENTITY_REQUIRED(10003, "实体类（entity）不能为空"),
	ERROR_PARAMETER_FULLNAME_REQUIRED(10004, "全名（fullName）不能为空"),
	ERROR_PARAMETER_NAME_REQUIRED(10005, "名称（name）不能为空"),
	ERROR_PARAMETER_PKPROPERTY_REQUIRED(10006, "主键属性（pkProperty）不能为空"),
	ERROR_PARAMETER_TABLE_REQUIRED(10007, "表（table）不能为空"),

	/**
	 * This text holds one %s, so formatting it needs exactly one argument; the other texts in this
	 * SQL group hold none.
	 */
	ERROR_SQL_INITIALIZE(20001, "数据库初始化失败：%s"),
	ERROR_SQL_FIELD_NOT_DEFAULT(20002, "字段没有默认值，不能添加非空字段"),
	ERROR_SQL_PARAMETER_UNIQUEPROPERTYNAMES_REQUIRED(20003, "唯一属性（uniqueProperties）不能为空"),
	ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER(20004, "查询条件不允许包含特殊字符"),

	ERROR_DATA_NOT_STRING_ETC(30001, "查询值必须是字符串、数组或集合"),
	/**
	 * This text takes two %s arguments in order: first where the duplicate was found, then the
	 * duplicate value itself.
	 */
	ERROR_DATA_TABLE_ALREADY_EXISTS(30002, "%s中已存在相同的数据：%s"),

	ERROR_FUNCTION_REPOSITORY_NUll(40001, "唯一性验证的数据仓库为空"),
	ERROR_FUNCTION_FROMDBEXCUTION_NUll(40002, "唯一性验证的数据库查询方法为空"),
	ERROR_FUNCTION_EXISTINDBEXECUTIONFORINSERT_NUll(40003, "唯一性验证的新增查重方法为空"),
	ERROR_FUNCTION_EXISTINDBEXECUTIONFORUPDATE_NUll(40004, "唯一性验证的更新查重方法为空"),

	ERROR_SAAS_TENANT_SPACE_NOT_CREATED(50001, "租户空间未创建"),
	ERROR_TENANT_NO(50002, "未指定租户"),

	ERROR_SYSTEM_IF_NO_HANDLER_DEFAULT_VALUE(60001, "类型[%s]没有默认值处理"),
	ERROR_UNIQUEVALUEMAP_NULL(60002, "唯一值集合（uniqueValueMap）为空"),
	ILLEGAL_VALIDATE(60003, "数据验证不通过"),
	ILLEGAL_MAP_VALIDATE(60004, "数据（Map）验证不通过"),

	/**
	 * This constant shares its text with the next one, so callers must tell the two apart by code
	 * rather than by text.
	 */
	EXCEPTION_SPI_EXCEPTION_LACK(70001, "缺少映射语句"),
	EXCEPTION_SPI_EXCEPTION_LACK_STATEMENT(70002, "缺少映射语句"),
	EXCEPTION_SPI_MYBATIS(70003, "MyBatis 异常"),
	EXCEPTION_SPI_TOOMANYRESULTSEXCEPTION(70004, "查询结果过多"),
	EXCEPTION_SPI_DATA_QUERY_RESULTS_NOT_UNIQUE_ONLY_ONE_RESULTS(70005, "查询结果不唯一，只能有一条结果");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
