-- Test upgrade script
create table t3_upgraded (id_ varchar(64) not null, primary key (id_));
