-- Test upgrade script that fails
insert into boot_missing (id_) values ('1');
