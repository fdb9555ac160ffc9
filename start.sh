#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-in site serving TRACKS, and plays the steps.
# Usage: bash start.sh TRACKS STEP... (see stubs/host/host/Start.java for the steps)
set -euo pipefail
cd "$(dirname "$0")"
tracks=$(cd "$1" && pwd); shift
mkdir -p target
printf '%s\n' "$@" > target/steps.txt
mvn -B -q test -Dtest=host.Start -Dsurefire.failIfNoSpecifiedTests=false -Dtracks="$tracks" \
  -Dsteps.file="$PWD/target/steps.txt" -DtrimStackTrace=false
