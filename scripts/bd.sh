#!/usr/bin/env bash
# Starts MariaDB (Debian's mariadb-server) if it is not running and loads the company database
# "nornelia": the schema the app ships and the data the tests and the example use.
# Users: checador (mysql_native_password, the app's own client) and checador_ed (ed25519, which
# sends the app to its JDBC fallback); both with password "checador".
set -euo pipefail
cd "$(dirname "$0")/.."
if ! mysqladmin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null || (mysqld_safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<SQL
INSTALL SONAME 'auth_ed25519';
CREATE DATABASE IF NOT EXISTS nornelia CHARACTER SET utf8mb4;
CREATE OR REPLACE USER 'checador'@'%' IDENTIFIED VIA mysql_native_password USING PASSWORD('checador');
CREATE OR REPLACE USER 'checador_ed'@'%' IDENTIFIED VIA ed25519 USING PASSWORD('checador');
GRANT ALL ON nornelia.* TO 'checador'@'%', 'checador_ed'@'%';
SQL
mysql -uroot nornelia < src/main/sql/esquema.sql
mysql -uroot --default-character-set=utf8mb4 nornelia < src/test/resources/datos.sql
