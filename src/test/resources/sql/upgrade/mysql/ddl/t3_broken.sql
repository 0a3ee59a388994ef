-- Test upgrade script that fails
insert into t3_missing (id_) values ('1');
