#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, for one app type, against the stand-in server:
# prints the screens it goes through, the one it ends on with its texts, and writes target/start-TYPE.png.
# Usage: start/run.sh [contacts|dialer|merge|backup]
set -euo pipefail
cd "$(dirname "$0")/.."
TYPE=${1:-contacts}
PORT=${STUB_PORT:-8089}
mkdir -p target
stubs/server/run.sh "$PORT" > target/stub-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
mvn -B -q -Pstart test -Dapp.type="$TYPE" -Dmilavio.server.url="http://127.0.0.1:$PORT" \
  -Dstart.png="$PWD/target/start-$TYPE.png"
