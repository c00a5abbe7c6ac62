#!/usr/bin/env bash
# Starts or stops the servers SeaFight talks to, each a stand-in kept on this machine:
#   the statistics server (stats_server.py) on 127.0.0.1:18080.
# State, logs and pid files live in target/servers.
#
#   stubs/servers.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/servers
mkdir -p "$dir"

stop() {
    for pidfile in "$dir"/*.pid; do
        [ -f "$pidfile" ] || continue
        kill "$(cat "$pidfile")" 2>/dev/null || true
        rm -f "$pidfile"
    done
}

start() {
    stop
    python3 stubs/stats_server.py 18080 "$dir/stats.txt" >"$dir/stats.log" 2>&1 &
    echo $! >"$dir/stats.pid"
    for _ in $(seq 50); do
        (echo >/dev/tcp/127.0.0.1/18080) 2>/dev/null && return 0
        sleep 0.2
    done
    echo "the statistics server did not start: see $dir/stats.log" >&2
    return 1
}

"${1:?start or stop}"
