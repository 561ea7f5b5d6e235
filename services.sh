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

# pg_lsclusters checks the command line of the process that the pid file names; pg_ctl status trusts any live
# one, and a server killed with its machine may leave a pid that another program now has. The socket's lock
# file names that pid too and would stop the start, so it goes first.
read -r version cluster port status _ < <(pg_lsclusters -h | head -n 1)
if [ "$status" = down ]; then
    rm -f "/var/run/postgresql/.s.PGSQL.$port.lock"
    pg_ctlcluster "$version" "$cluster" start
fi

# The broker's output and log (with the project's log4j.properties) go to /var/lib/activemq/main.log, which
# is shown if it does not answer. A broker process or pid file left by one that no longer answers goes first.
ln -sfn /etc/activemq/instances-available/main /etc/activemq/instances-enabled/main
sed "s:^ACTIVEMQ_OUT=.*:ACTIVEMQ_OUT=/var/lib/activemq/main.log:" /usr/share/activemq/activemq-options \
    >/etc/activemq/instances-available/main/options
cp src/main/resources/log4j.properties /etc/activemq/instances-available/main/
if ! (exec 3<>/dev/tcp/127.0.0.1/61616) 2>/dev/null; then
    pkill -u activemq java || true
    rm -f /var/run/activemq/main.pid
    /etc/init.d/activemq start
fi
for _ in $(seq 120); do
    (exec 3<>/dev/tcp/127.0.0.1/61616) 2>/dev/null && break
    sleep 1
done
(exec 3<>/dev/tcp/127.0.0.1/61616) 2>/dev/null || {
    tail -n 40 /var/lib/activemq/main.log >&2
    echo "ActiveMQ does not answer on tcp://127.0.0.1:61616" >&2
    exit 1
}

sql() { runuser -u postgres -- psql -qtAX -c "$1"; }
[ "$(sql "select 1 from pg_roles where rolname = 'adempiere'")" = 1 ] ||
    sql "create role adempiere login password 'changeme'"
for pair in smarterp2:erp smartpos:smartpos; do
    db=${pair%%:*}
    [ "$(sql "select 1 from pg_database where datname = '$db'")" = 1 ] || sql "create database $db owner adempiere"
    PGPASSWORD=changeme PGOPTIONS=--client-min-messages=warning psql -q -v ON_ERROR_STOP=1 -h localhost -U adempiere -d "$db" -f "stubs/${pair#*:}.sql"
done
echo "PostgreSQL and ActiveMQ are up; databases smarterp2 and smartpos are ready"
