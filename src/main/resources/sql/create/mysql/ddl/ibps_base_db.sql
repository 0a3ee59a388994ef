-- 数据库升级记录
CREATE TABLE ibps_db_upgrade_record (
	sha256_ varchar(64) NOT NULL COMMENT '脚本sha256',
	create_time_ datetime DEFAULT NULL COMMENT '执行时间',
	cause_ longtext COMMENT '失败原因',
	PRIMARY KEY (sha256_)
) COMMENT='数据库升级记录';

-- 租户
CREATE TABLE ibps_saas_tenant (
	id_ varchar(64) NOT NULL COMMENT '主键',
	name_ varchar(128) DEFAULT NULL COMMENT '名称',
	status_ varchar(32) DEFAULT NULL COMMENT '状态（passed：审核通过）',
	create_time_ datetime DEFAULT NULL COMMENT '创建时间',
	PRIMARY KEY (id_)
) COMMENT='租户';

-- 租户空间
CREATE TABLE ibps_saas_tenant_schema (
	id_ varchar(64) NOT NULL COMMENT '主键',
	tenant_id_ varchar(64) DEFAULT NULL COMMENT '租户ID',
	provider_id_ varchar(128) DEFAULT NULL COMMENT '应用ID',
	schema_ varchar(128) DEFAULT NULL COMMENT '空间名称',
	ds_alias_ varchar(128) DEFAULT NULL COMMENT '数据源别名',
	schema_status_ varchar(32) DEFAULT NULL COMMENT '空间状态（CREATED：已创建）',
	PRIMARY KEY (id_)
) COMMENT='租户空间';
