-- Test: a broken initialize script (folder of db type broken)
create table boot_broken (id_ varchar(64) primary key;
