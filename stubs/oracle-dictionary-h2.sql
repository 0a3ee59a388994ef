-- Stand-in for an Oracle server's data dictionary, for tests on H2 in Oracle mode (no Oracle server here).
-- Creates only the views that OracleTableMeta and OracleTableOperator query (all_tables for a tenant's schema), over H2's INFORMATION_SCHEMA.
CREATE VIEW user_tables AS
	SELECT table_name FROM information_schema.tables
	WHERE table_schema = CURRENT_SCHEMA AND table_type = 'BASE TABLE';

CREATE VIEW user_objects AS
	SELECT table_name AS object_name, 'TABLE' AS object_type FROM information_schema.tables
	WHERE table_schema = CURRENT_SCHEMA AND table_type = 'BASE TABLE';

CREATE VIEW all_tables AS
	SELECT table_schema AS owner, table_name FROM information_schema.tables
	WHERE table_type = 'BASE TABLE';
