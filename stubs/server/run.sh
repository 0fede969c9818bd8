#!/bin/sh
# Compiles and starts the stand-in server in the foreground.
# Usage: stubs/server/run.sh [port (8089)] [data dir (none: memory only)] [class dir (target/stub-server)]
set -e
D=$(dirname "$0")
OUT=${3:-$D/../../target/stub-server}
mkdir -p "$OUT" && javac -d "$OUT" "$D/src/StubServer.java"
exec java -cp "$OUT" StubServer "${1:-8089}" ${2:+"$2"}
