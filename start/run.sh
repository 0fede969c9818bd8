#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, for one app type, against the stand-in server:
# prints the screens it goes through with their texts, plays the steps a user would take (see
# start/java/com/milavio/start/AppStart.java for the kinds of step) and writes target/start-TYPE.png.
# Usage: start/run.sh [contacts|dialer|merge|backup] [step...]
# STUB_PORT: the stand-in server's port; STUB_DATA: a folder where it keeps its users, backups and
# groups from one run to the next (none: memory only).
set -euo pipefail
cd "$(dirname "$0")/.."
TYPE=${1:-contacts}
STEPS=$(IFS="|"; echo "${*:2}")
PORT=${STUB_PORT:-8089}
mkdir -p target
# the app checks for internet by resolving google.com; this machine has no DNS, so the run's hosts
# file, which the pom's start profile gives the app's JVM alone, answers that name with this machine
# (the app makes no connection to it)
printf '127.0.0.1 localhost google.com\n' > target/hosts
stubs/server/run.sh "$PORT" "${STUB_DATA:-}" > target/stub-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
mvn -B -q -Pstart test -Dapp.type="$TYPE" -Dmilavio.server.url="http://127.0.0.1:$PORT" \
  -Dstart.png="$PWD/target/start-$TYPE.png" -Dstart.steps="$STEPS"
