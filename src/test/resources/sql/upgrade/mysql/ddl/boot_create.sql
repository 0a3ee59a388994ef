-- Test upgrade script
create table boot_upgraded (id_ varchar(64) not null, primary key (id_));
