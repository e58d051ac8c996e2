#!/usr/bin/env bash
# The app's start on this machine: starts the management stand-in (stubs/) on localhost, then opens
# StatusActivity in Robolectric as Android's launcher would and prints the screen.
#   ./start.sh                 open the screen
#   ./start.sh TOKEN           also agree and enroll with TOKEN against the stand-in, run the queued work
#   ./start.sh "" LINK         open with an enroll link (xudevicecontrol://enroll?server=...&token=...)
set -euo pipefail
cd "$(dirname "$0")"
port=${XU_PORT:-18765}
mkdir -p target
java stubs/ManagementServer.java "$port" stubs/heartbeat-response.json > target/stand-in.log 2>&1 &
stand_in=$!
trap 'kill $stand_in' EXIT
sleep 2
mvn -B -q test -Dtest=StatusActivityLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dxu.server="http://localhost:$port" -Dxu.token="${1:-}" -Dxu.link="${2:-}" 2>&1 | grep -v 'Robolectric\] WARN'
echo "==== management stand-in ===="
cat target/stand-in.log
