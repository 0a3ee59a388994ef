-- Test upgrade script, runs after the DDL folder
insert into t3_upgraded (id_) values ('1');
