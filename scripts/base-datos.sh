#!/usr/bin/env bash
# Instala (si falta) y arranca MariaDB en esta máquina, y carga el esquema de gardeRia.
# Uso: bash scripts/base-datos.sh [--sin-esquema]
set -e
cd "$(dirname "$0")/.."
if ! command -v mysqld >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi
if ! mysqladmin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >/dev/null 2>&1 &)
    for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
if [ "$1" != "--sin-esquema" ]; then
    mysql -u root < src/main/sql/garderia.sql
fi
