#!/usr/bin/env bash
# Installs what a fresh machine lacks, starts the servers' stand-ins (stubs/servers.sh), builds
# SeaFight and runs every test, then stops the servers.
set -euo pipefail
cd "$(dirname "$0")"

need=()
command -v aapt >/dev/null || need+=(aapt)
command -v aidl >/dev/null || need+=(aidl)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi

stubs/servers.sh start
trap 'stubs/servers.sh stop' EXIT
mvn -B test "$@"
