-- Test: a broken initialize script (folder of db type t3broken)
create table t3_broken (id_ varchar(64) primary key;
