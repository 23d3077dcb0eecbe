-- One row per stored aggregate: its id, the keys the queries need, and its JSON.
create table if not exists farm (id uuid primary key, name text not null, data text not null);
create table if not exists pack_instruction (id uuid primary key, farm_id uuid not null, data text not null);
create table if not exists packing_session (id uuid primary key, farm_id uuid, packshed_id uuid, data text not null);
create table if not exists session_metadata (packing_session_id uuid primary key, packshed_id uuid not null, data text not null);
create table if not exists staff (farm_id uuid not null, staff_id integer not null, data text not null, primary key (farm_id, staff_id));
create table if not exists staff_timesheet (id uuid primary key, packing_session_id uuid not null, data text not null);
create table if not exists season_data (id uuid primary key, data text not null);
-- Stored content: material image bytes and session reports.
create table if not exists resource_item (id uuid primary key, type text not null, data bytea);
-- The activity master stand-in's records.
create table if not exists enterprise (name text primary key, id uuid not null);
create table if not exists enterprise_system (enterprise_id uuid not null, name text not null, id uuid not null, token uuid not null, primary key (enterprise_id, name));
create table if not exists classification (system_id uuid not null, name text not null, description text, parent text, primary key (system_id, name));
create table if not exists resource_item_type (system_id uuid not null, name text not null, description text, primary key (system_id, name));
create table if not exists system_update (name text primary key, applied timestamp with time zone not null);
