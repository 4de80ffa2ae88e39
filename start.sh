#!/usr/bin/env bash
# Starts the app as its users run it: MainActivity under Robolectric, with the Dart side
# (example/DartSide.kt) making one channel call, and prints the reply Dart receives.
# Usage: bash start.sh METHOD DATA [RECORDING] [DATABASE UID]
#   METHOD     channel method: exercise, getBatteryLevel, deleteFile or any other
#   DATA       a file: the exercise data (exercise), the route (getBatteryLevel); for deleteFile the path to delete
#   RECORDING  the pose recording the camera stand-in plays (exercise)
#   DATABASE   a JSON tree the Realtime Database replacement starts from; UID the user signed in (battle)
set -euo pipefail
cd "$(dirname "$0")"
abs() { [ -n "${1:-}" ] && realpath -m "$1" || true; }
args="-Ddart.method=$1 -Ddart.data=$(abs "${2:-}") -Dcamera.recording=$(abs "${3:-}")"
args+=" -Dfirebase.database.file=$(abs "${4:-}") -Ddart.uid=${5:-}"
# Pictures get real pixels from Robolectric's native graphics, whose library the pinned native
# runtime ships for x86_64 Linux only; elsewhere the exported picture stays blank.
[ "$(uname -m)" = x86_64 ] && args+=" -Drobolectric.graphicsMode=NATIVE"
mvn -B -q -Dstyle.color=never test-compile surefire:test -Dtest=DartSide -Dsurefire.failIfNoSpecifiedTests=false \
  -DtrimStackTrace=false "-Dstart.args=$args" | sed 's/\x1b\[[0-9;]*m//g' | grep -v '^\[INFO\]'
