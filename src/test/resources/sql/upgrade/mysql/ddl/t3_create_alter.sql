-- Test upgrade script: alters the table of t3_create.sql, so it must run after it (file-name order)
alter table t3_upgraded add name_ varchar(64);
