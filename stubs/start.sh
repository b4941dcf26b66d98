#!/usr/bin/env bash
# Starts the local network stand-in (stubs/StandInServer.java) for api.aladhan.com and updates.example.
# Usage: stubs/start.sh <dir> [port] [versionFile]     (defaults: port 443, a fresh copy of
# stubs/telletra-version.json in <dir>, which a run may edit). The server ends by itself when the
# process that ran this script ends (or $STUB_WATCH_PID, if set).
# Makes a fresh self-signed key pair in <dir>/stubs.p12 (password "changeit"), also exported as
# <dir>/stubs.crt (PEM), starts the server in the background (<dir>/server.pid, <dir>/server.log)
# and waits until the port answers. Clients need:
#   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=<dir>/stubs.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
# Stop with stubs/stop.sh <dir>.
set -euo pipefail

STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DIR="${1:?usage: start.sh <dir> [port] [versionFile]}"
PORT="${2:-443}"
VERSION_FILE="${3:-}"
PW=changeit
ADHAN_VER=1.2.1

mkdir -p "$DIR"
DIR="$(cd "$DIR" && pwd)"
if [ -z "$VERSION_FILE" ]; then VERSION_FILE="$DIR/telletra-version.json"; cp "$STUBS/telletra-version.json" "$VERSION_FILE"; fi

if [ -f "$DIR/server.pid" ] && kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then
  echo "stand-in already running (pid $(cat "$DIR/server.pid"))"
  exit 0
fi

# 1. fresh self-signed key pair
rm -f "$DIR/stubs.p12" "$DIR/stubs.crt"
keytool -genkeypair -keystore "$DIR/stubs.p12" -storetype PKCS12 -storepass "$PW" -keypass "$PW" \
  -alias stubs -keyalg RSA -keysize 2048 -validity 3 -dname "CN=api.aladhan.com" \
  -ext SAN=dns:api.aladhan.com,dns:updates.example >/dev/null 2>&1
keytool -exportcert -rfc -keystore "$DIR/stubs.p12" -storetype PKCS12 -storepass "$PW" \
  -alias stubs -file "$DIR/stubs.crt" >/dev/null 2>&1

# 2. the adhan library
REPO="${MAVEN_REPO:-$HOME/.m2/repository}"
JAR="$REPO/com/batoulapps/adhan/adhan/$ADHAN_VER/adhan-$ADHAN_VER.jar"
if [ ! -f "$JAR" ]; then
  (cd "$DIR" && mvn -B -q dependency:get -Dartifact="com.batoulapps.adhan:adhan:$ADHAN_VER")
fi

# 3. start in the background and wait for the port
STUB_WATCH_PID="${STUB_WATCH_PID:-$PPID}" nohup java -cp "$JAR" "$STUBS/StandInServer.java" "$PORT" "$DIR/stubs.p12" "$PW" "$VERSION_FILE" \
  >"$DIR/server.log" 2>&1 </dev/null &
echo $! >"$DIR/server.pid"

for _ in $(seq 1 40); do
  if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    echo "stand-in running on 127.0.0.1:$PORT (pid $(cat "$DIR/server.pid"), log $DIR/server.log)"
    echo "client JVM properties:"
    echo "  -Djdk.net.hosts.file=$STUBS/hosts -Djavax.net.ssl.trustStore=$DIR/stubs.p12" \
         "-Djavax.net.ssl.trustStorePassword=$PW -Djavax.net.ssl.trustStoreType=PKCS12"
    echo "curl: --resolve api.aladhan.com:$PORT:127.0.0.1 --resolve updates.example:$PORT:127.0.0.1 --cacert $DIR/stubs.crt"
    exit 0
  fi
  if ! kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then break; fi
  sleep 0.5
done
echo "stand-in did not come up; log follows:" >&2
cat "$DIR/server.log" >&2
kill "$(cat "$DIR/server.pid")" 2>/dev/null || true
rm -f "$DIR/server.pid"
exit 1
