#!/bin/sh
# Local HTTPS WebDAV server for sync (Debian's Apache with mod_dav, loopback only).
# Usage: scripts/webdav.sh start|stop. Serves https://localhost:$WEBDAV_PORT/dav/ with Basic auth
# ($DAV_USER / $DAV_PASS), a self-signed certificate for localhost and a Java truststore for it:
# $WEBDAV_HOME/certs/truststore.p12 (password changeit).
set -eu
export WEBDAV_HOME="${WEBDAV_HOME:-/tmp/passwords-webdav}" WEBDAV_PORT="${WEBDAV_PORT:-8443}"
DAV_USER="${DAV_USER:-vault}"
DAV_PASS="${DAV_PASS:-local-dav-password}"
cd "$(dirname "$0")"
HERE=$(pwd)

stop() {
  if [ -f "$WEBDAV_HOME/run/httpd.pid" ]; then
    pid=$(cat "$WEBDAV_HOME/run/httpd.pid")
    kill -TERM "$pid" 2>/dev/null || true
    i=0; while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.2; i=$((i + 1)); done
    rm -f "$WEBDAV_HOME/run/httpd.pid"
  fi
}

case "${1:-}" in
stop) stop; exit 0 ;;
start) ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

stop
mkdir -p "$WEBDAV_HOME/conf" "$WEBDAV_HOME/certs" "$WEBDAV_HOME/data" "$WEBDAV_HOME/empty" "$WEBDAV_HOME/run" "$WEBDAV_HOME/logs"
echo ok > "$WEBDAV_HOME/empty/ok.txt"
cp "$HERE/webdav-httpd.conf" "$WEBDAV_HOME/conf/httpd.conf"
if [ ! -f "$WEBDAV_HOME/certs/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 825 -subj "/CN=localhost" \
    -keyout "$WEBDAV_HOME/certs/localhost.key" -out "$WEBDAV_HOME/certs/localhost.crt" \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1,IP:::1" -addext "basicConstraints=critical,CA:FALSE" \
    -addext "keyUsage=critical,digitalSignature,keyEncipherment" -addext "extendedKeyUsage=serverAuth" 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file "$WEBDAV_HOME/certs/localhost.crt" \
    -keystore "$WEBDAV_HOME/certs/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '%s\n' "$DAV_PASS" | htpasswd -i -c -B "$WEBDAV_HOME/conf/htpasswd" "$DAV_USER" 2>/dev/null
if [ "$(id -u)" = 0 ]; then
  export WEBDAV_RUN_USER=www-data
  chown -R www-data "$WEBDAV_HOME/data" "$WEBDAV_HOME/run"
else
  export WEBDAV_RUN_USER="$(id -un)"
fi
export WEBDAV_RUN_GROUP="$(id -gn "$WEBDAV_RUN_USER")"
/usr/sbin/apache2 -f "$WEBDAV_HOME/conf/httpd.conf" -k start
i=0
until curl -s -o /dev/null --cacert "$WEBDAV_HOME/certs/localhost.crt" "https://localhost:$WEBDAV_PORT/"; do
  i=$((i + 1)); [ $i -lt 100 ] || { echo "WebDAV server did not start; see $WEBDAV_HOME/logs/error.log" >&2; exit 1; }
  sleep 0.2
done
echo "WebDAV: https://localhost:$WEBDAV_PORT/dav/ user $DAV_USER; truststore $WEBDAV_HOME/certs/truststore.p12"
