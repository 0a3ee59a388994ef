-- Test upgrade script, runs after the DDL folder
insert into boot_upgraded (id_) values ('1');
