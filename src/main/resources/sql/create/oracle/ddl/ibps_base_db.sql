-- 数据库升级记录
CREATE TABLE ibps_db_upgrade_record (
	sha256_ VARCHAR2(64) NOT NULL,
	create_time_ DATE,
	cause_ CLOB,
	CONSTRAINT pk_ibps_db_upgrade_record PRIMARY KEY (sha256_)
);

-- 租户
CREATE TABLE ibps_saas_tenant (
	id_ VARCHAR2(64) NOT NULL,
	name_ VARCHAR2(128),
	status_ VARCHAR2(32),
	create_time_ DATE,
	CONSTRAINT pk_ibps_saas_tenant PRIMARY KEY (id_)
);

-- 租户空间
CREATE TABLE ibps_saas_tenant_schema (
	id_ VARCHAR2(64) NOT NULL,
	tenant_id_ VARCHAR2(64),
	provider_id_ VARCHAR2(128),
	schema_ VARCHAR2(128),
	ds_alias_ VARCHAR2(128),
	schema_status_ VARCHAR2(32),
	CONSTRAINT pk_ibps_saas_tenant_schema PRIMARY KEY (id_)
);
