#!/usr/bin/env bash
# The start: builds the app (outside the network namespace, where Maven and npm can download), then
# launches MainActivity under Robolectric inside stubs/netns.sh and works through the scenario file.
# Usage: bash stubs/start.sh SCENARIO.json
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
exec bash stubs/netns.sh java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.Launcher "$1"
