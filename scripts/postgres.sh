#!/usr/bin/env bash
# Makes sure a local PostgreSQL answers on localhost:5432 with the role and database that the
# program's defaults name (DB_USER / DB_PASSWORD / DB_NAME, all "webserver") and the tests' database
# (webserver_test, set in the pom): installs Debian's postgresql package when missing, starts its
# cluster, creates the role and both databases.
set -euo pipefail
DB_USER=${DB_USER:-webserver}
DB_PASSWORD=${DB_PASSWORD:-webserver}
DB_NAME=${DB_NAME:-webserver}
SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO="sudo"
if ! command -v pg_lsclusters >/dev/null; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq postgresql >/dev/null
fi
if ! pg_isready -q -h localhost -p 5432; then
  cluster=$(pg_lsclusters -h | head -1 | awk '{print $1, $2}')
  if [ -z "$cluster" ]; then
    version=$(ls /usr/lib/postgresql | sort -n | tail -1)
    $SUDO pg_createcluster "$version" main
    cluster="$version main"
  fi
  $SUDO pg_ctlcluster $cluster start
  for _ in $(seq 1 30); do pg_isready -q -h localhost -p 5432 && break; sleep 1; done
fi
psql_admin() { $SUDO runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAc "$1"; }
[ "$(psql_admin "select 1 from pg_roles where rolname = '$DB_USER'")" = 1 ] ||
  psql_admin "create role \"$DB_USER\" login password '$DB_PASSWORD'"
for db in "$DB_NAME" webserver_test; do
  [ "$(psql_admin "select 1 from pg_database where datname = '$db'")" = 1 ] ||
    psql_admin "create database \"$db\" owner \"$DB_USER\""
done
pg_isready -h localhost -p 5432
