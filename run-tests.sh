#!/usr/bin/env bash
# Builds the stub servers and the app, starts the stubs on 127.0.0.1, runs every test, stops the stubs.
set -eu
cd "$(dirname "$0")"
mvn -B -q -f stubs/server/pom.xml package -DskipTests
log=stubs/server/target/stubs.log
java -Dmellato.host=127.0.0.1 -jar stubs/server/target/stub-server.jar > "$log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for i in $(seq 1 120); do grep -q "stub servers ready" "$log" && break; kill -0 $pid || { cat "$log"; exit 1; }; sleep 1; done
grep -q "stub servers ready" "$log" || { cat "$log"; exit 1; }
mvn -B test "$@"
