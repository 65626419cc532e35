# --- The license server's schema

# --- !Ups

create table rebel_user (
  id                        bigint not null,
  email                     varchar(255),
  is_active                 boolean not null,
  constraint pk_rebel_user primary key (id))
;

create table rebel_client (
  id                        bigint not null,
  rebel_user_id             bigint,
  username                  varchar(255),
  ip                        varchar(255),
  version                   varchar(255),
  installation_guid         varchar(255),
  state                     varchar(20),
  last_active_at            timestamp,
  constraint pk_rebel_client primary key (id),
  constraint fk_rebel_client_rebel_user foreign key (rebel_user_id) references rebel_user (id))
;

create table access_token (
  id                        bigint not null,
  name                      varchar(255),
  license_type              varchar(20),
  subnet_mask               varchar(255),
  max_users                 integer,
  constraint pk_access_token primary key (id))
;

create table lease (
  id                        bigint not null,
  rebel_client_id           bigint,
  is_active                 boolean not null,
  offline                   boolean not null,
  valid_until               timestamp,
  constraint pk_lease primary key (id),
  constraint fk_lease_rebel_client foreign key (rebel_client_id) references rebel_client (id))
;

create table rebel_client_confirmation (
  id                        bigint not null,
  rebel_client_id           bigint,
  confirmation_token        varchar(255),
  constraint pk_rebel_client_confirmation primary key (id),
  constraint fk_rebel_client_confirmation_rebel_client foreign key (rebel_client_id) references rebel_client (id))
;

create table setting (
  id                        bigint not null,
  name                      varchar(60),
  value                     varchar(255),
  constraint uq_setting_name unique (name),
  constraint pk_setting primary key (id))
;

create table seat_reservation (
  id                        bigint not null,
  rebel_user_id             bigint,
  rebel_client_id           bigint,
  access_token_id           bigint,
  is_active                 boolean not null,
  reserved_at               timestamp,
  updated_at                timestamp,
  constraint pk_seat_reservation primary key (id),
  constraint fk_seat_reservation_rebel_user foreign key (rebel_user_id) references rebel_user (id),
  constraint fk_seat_reservation_rebel_client foreign key (rebel_client_id) references rebel_client (id),
  constraint fk_seat_reservation_access_token foreign key (access_token_id) references access_token (id))
;

create sequence rebel_user_seq;
create sequence rebel_client_seq;
create sequence access_token_seq;
create sequence lease_seq;
create sequence rebel_client_confirmation_seq;
create sequence setting_seq;
create sequence seat_reservation_seq;

# --- !Downs

drop table if exists seat_reservation;
drop table if exists setting;
drop table if exists rebel_client_confirmation;
drop table if exists lease;
drop table if exists access_token;
drop table if exists rebel_client;
drop table if exists rebel_user;

drop sequence if exists rebel_user_seq;
drop sequence if exists rebel_client_seq;
drop sequence if exists access_token_seq;
drop sequence if exists lease_seq;
drop sequence if exists rebel_client_confirmation_seq;
drop sequence if exists setting_seq;
drop sequence if exists seat_reservation_seq;
