#!/usr/bin/env bash
# Compila gardeRia y corre todas sus pruebas en una copia limpia: instala lo que falte,
# arranca MariaDB (con el esquema), Xvfb y el ERP de prueba de stubs/, y los detiene al terminar.
set -e
cd "$(dirname "$0")/.."
if ! command -v Xvfb >/dev/null 2>&1 || ! command -v mysqld >/dev/null 2>&1 || ! fc-list 2>/dev/null | grep -q .; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client xvfb fonts-dejavu-core >/dev/null
fi
bash scripts/base-datos.sh
mvn -q -B package -DskipTests

mkdir -p target/erp
cp stubs/erp/erp-datos.json target/erp/
rm -f target/erp/recibidos-*.jsonl
java -cp target/gardeRia.jar stubs/erp/ErpCentral.java 8090 target/erp/erp-datos.json > target/erp/erp.log 2>&1 &
ERP=$!
rm -f /tmp/.X97-lock
Xvfb :97 -screen 0 1280x1024x24 -nolisten tcp > /dev/null 2>&1 &
XVFB=$!
trap 'kill $ERP $XVFB 2>/dev/null || true' EXIT
for i in $(seq 1 60); do grep -q "ERP de prueba" target/erp/erp.log && break; sleep 1; done
kill -0 $ERP 2>/dev/null || { cat target/erp/erp.log; echo "No arrancó el ERP de prueba"; exit 1; }

DISPLAY=:97 mvn -B test -Derp.datos="$PWD/target/erp/erp-datos.json"
