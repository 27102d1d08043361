-- Schema of dcfr: the users with their Twinfield credentials, and what a sync copies from Twinfield.

create table gen_ug (
	ug_id serial primary key,
	ug_name varchar(100) not null unique
);

create table dcfr_user (
	ug_id integer primary key references gen_ug (ug_id),
	twinfield_user varchar(100) not null,
	twinfield_pwd varchar(100) not null,
	twinfield_org varchar(100) not null
);

create table dcfr_office (
	office_nr varchar(40) primary key,
	office_name varchar(200),
	config_done integer not null default 0,
	last_sync timestamp
);

create table dcfr_office_user (
	office_nr varchar(40) not null references dcfr_office (office_nr),
	ug_id integer not null references gen_ug (ug_id),
	primary key (office_nr, ug_id)
);

create table dcfr_grootboek (
	office_nr varchar(40) not null,
	code integer not null,
	name varchar(200),
	type varchar(10),
	primary key (office_nr, code)
);

create table dcfr_dagboek (
	office_nr varchar(40) not null,
	code varchar(40) not null,
	name varchar(200),
	grootboek numeric not null,
	primary key (office_nr, code)
);

create table dcfr_periode (
	office_nr varchar(40) not null,
	code varchar(20) not null,
	name varchar(200),
	primary key (office_nr, code)
);

create table dcfr_transaction (
	transaction_id serial primary key,
	office_nr varchar(40) not null,
	dagboek varchar(40),
	grootboek integer,
	nummer varchar(40),
	regel integer,
	periode varchar(20),
	status varchar(40),
	bedrag numeric,
	omschrijving varchar(500)
);
create index dcfr_transaction_office on dcfr_transaction (office_nr);

-- Stores the office or updates its name, and links it to the user of p_ug_name.
create function save_office(p_office_nr varchar, p_name varchar, p_ug_name varchar) returns varchar as $$
	insert into dcfr_office (office_nr, office_name) values (p_office_nr, p_name)
		on conflict (office_nr) do update set office_name = excluded.office_name;
	insert into dcfr_office_user (office_nr, ug_id)
		select p_office_nr, ug_id from gen_ug where ug_name = p_ug_name
		on conflict do nothing;
	select p_office_nr;
$$ language sql;

create function save_grootboek(p_office_nr varchar, p_code integer, p_name varchar, p_type varchar) returns integer as $$
	insert into dcfr_grootboek (office_nr, code, name, type) values (p_office_nr, p_code, p_name, p_type)
		on conflict (office_nr, code) do update set name = excluded.name, type = excluded.type;
	select p_code;
$$ language sql;

create function save_dagboek(p_office_nr varchar, p_code varchar, p_name varchar, p_grootboek numeric) returns varchar as $$
	insert into dcfr_dagboek (office_nr, code, name, grootboek) values (p_office_nr, p_code, p_name, p_grootboek)
		on conflict (office_nr, code) do update set name = excluded.name, grootboek = excluded.grootboek;
	select p_code;
$$ language sql;

create function save_periode(p_office_nr varchar, p_code varchar, p_name varchar) returns varchar as $$
	insert into dcfr_periode (office_nr, code, name) values (p_office_nr, p_code, p_name)
		on conflict (office_nr, code) do update set name = excluded.name;
	select p_code;
$$ language sql;

create function create_transaction(p_office_nr varchar, p_dagboek varchar, p_grootboek integer, p_nummer varchar,
		p_regel integer, p_periode varchar, p_status varchar, p_bedrag numeric, p_omschrijving varchar) returns integer as $$
	insert into dcfr_transaction (office_nr, dagboek, grootboek, nummer, regel, periode, status, bedrag, omschrijving)
		values (p_office_nr, p_dagboek, p_grootboek, p_nummer, p_regel, p_periode, p_status, p_bedrag, p_omschrijving)
		returning transaction_id;
$$ language sql;
