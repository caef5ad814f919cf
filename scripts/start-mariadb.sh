#!/bin/bash
# Installs MariaDB from Debian's packages when it is missing, starts it on localhost and
# creates database "cta" with user cta / cta. Safe to run again while MariaDB is running.
set -e
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
   apt-get update -q
   DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
   mkdir -p /run/mysqld
   chown mysql:mysql /run/mysqld
   if [ ! -d /var/lib/mysql/mysql ]; then
      mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
   fi
   (mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
   for i in $(seq 1 60); do
      mariadb-admin ping --silent >/dev/null 2>&1 && break
      sleep 1
   done
fi
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS cta;
CREATE USER IF NOT EXISTS 'cta'@'localhost' IDENTIFIED BY 'cta';
CREATE USER IF NOT EXISTS 'cta'@'127.0.0.1' IDENTIFIED BY 'cta';
GRANT ALL PRIVILEGES ON cta.* TO 'cta'@'localhost';
GRANT ALL PRIVILEGES ON cta.* TO 'cta'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB is running on localhost:3306 with database cta (user cta)"
