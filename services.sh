#!/usr/bin/env bash
# Installs when missing and starts PostgreSQL and Debian's ActiveMQ broker, then creates the role adempiere
# and the stand-in databases smarterp2 (stubs/erp.sql) and smartpos (stubs/smartpos.sql). Safe to run twice. As root.
set -euo pipefail
cd "$(dirname "$0")"

missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql)
[ -x /etc/init.d/activemq ] || missing+=(activemq)
if ((${#missing[@]})); then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi

read -r version cluster _ < <(pg_lsclusters -h | head -n 1)
pg_ctlcluster "$version" "$cluster" status >/dev/null || pg_ctlcluster "$version" "$cluster" start

ln -sfn /etc/activemq/instances-available/main /etc/activemq/instances-enabled/main
/etc/init.d/activemq start
for _ in $(seq 120); do
    (exec 3<>/dev/tcp/127.0.0.1/61616) 2>/dev/null && break
    sleep 1
done
(exec 3<>/dev/tcp/127.0.0.1/61616) || { echo "ActiveMQ does not answer on tcp://127.0.0.1:61616" >&2; exit 1; }

sql() { runuser -u postgres -- psql -qtAX -c "$1"; }
[ "$(sql "select 1 from pg_roles where rolname = 'adempiere'")" = 1 ] ||
    sql "create role adempiere login password 'changeme'"
for pair in smarterp2:erp smartpos:smartpos; do
    db=${pair%%:*}
    [ "$(sql "select 1 from pg_database where datname = '$db'")" = 1 ] || sql "create database $db owner adempiere"
    PGPASSWORD=changeme PGOPTIONS=--client-min-messages=warning psql -q -v ON_ERROR_STOP=1 -h localhost -U adempiere -d "$db" -f "stubs/${pair#*:}.sql"
done
echo "PostgreSQL and ActiveMQ are up; databases smarterp2 and smartpos are ready"
