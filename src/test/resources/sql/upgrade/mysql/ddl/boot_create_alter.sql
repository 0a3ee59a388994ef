-- Test upgrade script: alters the table of boot_create.sql, so it must run after it (file-name order)
alter table boot_upgraded add name_ varchar(64);
