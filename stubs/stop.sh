#!/usr/bin/env bash
# Stops the local network stand-in (stubs/StandInServer.java) started by stubs/start.sh <dir>.
# Usage: stubs/stop.sh <dir>
set -uo pipefail
DIR="${1:?usage: stop.sh <dir>}"
PIDFILE="$DIR/server.pid"
[ -f "$PIDFILE" ] || { echo "no $PIDFILE"; exit 0; }
PID="$(cat "$PIDFILE")"
if kill "$PID" 2>/dev/null; then
  for _ in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null
  echo "stand-in stopped (pid $PID)"
fi
rm -f "$PIDFILE"
