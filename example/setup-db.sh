#!/bin/sh
# Starts the local PostgreSQL 15, creates the role and database that example/ names where they are
# missing, and (re)creates the example's tables in it.
set -e
cd "$(dirname "$0")"
pg_lsclusters -h | grep -q '^15 *main .*online' || pg_ctlcluster --skip-systemctl-redirect 15 main start
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'dravedor'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE ROLE dravedor LOGIN PASSWORD 'dravedor'\""
su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname = 'dravedor'\"" | grep -q 1 \
    || su postgres -c "createdb -O dravedor dravedor"
PGPASSWORD=dravedor PGOPTIONS='--client-min-messages=warning' \
    psql -q -v ON_ERROR_STOP=1 -h localhost -U dravedor -d dravedor -f tables.sql
