#!/usr/bin/env bash
# Starts or stops the stand-ins of the servers SeaFight talks to, all on this machine:
#   chat   Debian's prosody on 127.0.0.1:5222 (stubs/prosody.cfg.lua), TLS with a CN=localhost
#          certificate made here and trusted by the JVM; accounts alice@localhost, bob@localhost,
#          carol@localhost, dave@localhost (password "secret") and the game server's;
#   game   the game server ztlabs.seafight@gmail.com (stubs/GameServer.java);
#   stats  the statistics server (stubs/stats_server.py) on 127.0.0.1:18080.
# State, logs and pid files live in target/servers. It installs prosody when it is missing.
#
#   stubs/servers.sh start|stop [chat|game|stats]
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/servers
mkdir -p "$dir"
players="alice bob carol dave"
password=secret
game_password=seafight-server

wait_port() {
    for _ in $(seq 100); do
        (echo >/dev/tcp/127.0.0.1/"$1") 2>/dev/null && return 0
        sleep 0.2
    done
    echo "nothing listens on port $1: see $dir/$2" >&2
    return 1
}

stop_one() {
    if [ -f "$dir/$1.pid" ]; then
        kill "$(cat "$dir/$1.pid")" 2>/dev/null || true
        for _ in $(seq 50); do
            kill -0 "$(cat "$dir/$1.pid")" 2>/dev/null || break
            sleep 0.1
        done
        rm -f "$dir/$1.pid"
    fi
}

start_chat() {
    if ! command -v prosody >/dev/null; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody openssl
    fi
    if [ ! -f "$dir/localhost.crt" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
            -keyout "$dir/localhost.key" -out "$dir/localhost.crt" 2>/dev/null
    fi
    # Smack trusts the chat server only through the JVM's own trust store.
    keytool -delete -cacerts -storepass changeit -alias seafight-localhost >/dev/null 2>&1 || true
    keytool -importcert -cacerts -storepass changeit -noprompt -alias seafight-localhost \
        -file "$dir/localhost.crt" >/dev/null 2>&1
    sed "s|@DIR@|$dir|g" stubs/prosody.cfg.lua >"$dir/prosody.cfg.lua"
    rm -rf "$dir/prosody-data"
    mkdir -p "$dir/prosody-data"
    local ctl="prosodyctl --config $dir/prosody.cfg.lua"
    for user in $players; do
        $ctl register "$user" localhost "$password" >/dev/null
    done
    $ctl register ztlabs.seafight gmail.com "$game_password" >/dev/null
    prosody -F --config "$dir/prosody.cfg.lua" >"$dir/prosody.out" 2>&1 &
    echo $! >"$dir/chat.pid"
    wait_port 5222 prosody.out
}

start_game() {
    if [ ! -f "$dir/smack.jar" ]; then
        mvn -q -B dependency:copy -Dartifact=org.igniterealtime.smack:smack:3.2.1 \
            -DoutputDirectory="$dir" -Dmdep.stripVersion=true
    fi
    java -cp "$dir/smack.jar" stubs/GameServer.java "$game_password" >"$dir/game.log" 2>&1 &
    echo $! >"$dir/game.pid"
    for _ in $(seq 150); do
        grep -q "game server ready" "$dir/game.log" && return 0
        sleep 0.2
    done
    echo "the game server did not log in: see $dir/game.log" >&2
    return 1
}

start_stats() {
    python3 stubs/stats_server.py 18080 "$dir/stats.txt" >"$dir/stats.log" 2>&1 &
    echo $! >"$dir/stats.pid"
    wait_port 18080 stats.log
}

which=${2:-chat game stats}
case "${1:?start or stop}" in
    start)
        for s in $which; do stop_one "$s"; done
        for s in $which; do "start_$s"; done ;;
    stop)
        for s in $which; do stop_one "$s"; done ;;
    *)
        echo "usage: stubs/servers.sh start|stop [chat|game|stats]" >&2
        exit 2 ;;
esac
