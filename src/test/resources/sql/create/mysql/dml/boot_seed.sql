-- Test seed row, written after the DDL created its table
insert into ibps_db_upgrade_record (sha256_, create_time_, cause_) values ('boot-seed', now(), 'seed');
