#!/usr/bin/env bash
# Starts MariaDB on 127.0.0.1:3306 (data under target/mariadb) unless it already answers, then
# drops and re-creates the database from db/schema.sql and stubs/hplus.sql, and creates the login
# that config/tfpproperties names, with its password stored in the encoded form SQLFactory uses.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
data="$root/target/mariadb"
sock="$data/mariadb.sock"
mkdir -p "$data"
cat > "$data/my.cnf" <<CNF
[mariadbd]
datadir=$data/data
socket=$sock
pid-file=$data/mariadb.pid
log-error=$data/error.log
port=3306
bind-address=127.0.0.1
skip-name-resolve
lower_case_table_names=1
sql_mode=NO_BACKSLASH_ESCAPES,NO_ENGINE_SUBSTITUTION
character-set-server=utf8mb4
user=$(id -un)
CNF

client() { mariadb --defaults-file=/dev/null --socket="$sock" -uroot "$@"; }

if ! client -e "SELECT 1" >/dev/null 2>&1; then
	if [ ! -d "$data/data/mysql" ]; then
		mariadb-install-db --defaults-file="$data/my.cnf" --auth-root-authentication-method=normal --skip-test-db >"$data/install.log" 2>&1
	fi
	mariadbd --defaults-file="$data/my.cnf" >/dev/null 2>&1 &
	for _ in $(seq 60); do
		client -e "SELECT 1" >/dev/null 2>&1 && break
		sleep 1
	done
fi

prop() { sed -n "s/^$1=//p" config/tfpproperties | tr -d '\r'; }
user=$(prop DB-USER)
# SQLFactory.encrypt: the password reversed, each character moved up by 3
password=$(perl -e 'print join "", map { chr(ord($_) + 3) } reverse split //, $ARGV[0]' "$(prop DB-PASSWORD)")
quote() { printf "'%s'" "${1//\'/\'\'}"; }

{
	echo "DROP DATABASE IF EXISTS blacklist; CREATE DATABASE blacklist; USE blacklist;"
	cat db/schema.sql stubs/hplus.sql
	echo "DROP USER IF EXISTS $(quote "$user")@'%';"
	echo "CREATE USER $(quote "$user")@'%' IDENTIFIED BY $(quote "$password");"
	echo "GRANT ALL ON blacklist.* TO $(quote "$user")@'%' WITH GRANT OPTION;"
	echo "GRANT CREATE USER ON *.* TO $(quote "$user")@'%';"
} | client
echo "blacklist database ready on 127.0.0.1:3306"
