#!/usr/bin/env bash
# Starts the app in its host, Robolectric: the launcher activity from the manifest, with the sample
# database of stubs/. Prints the texts of the first screen; on Linux x86_64, where Robolectric's
# native graphics load, also draws it to target/start.png.
set -euo pipefail
cd "$(dirname "$0")"
args=(-Dfirebase.database.file="$PWD/stubs/database.json")
if [ "$(uname -sm)" = "Linux x86_64" ]; then
  args+=(-Drobolectric.graphicsMode=NATIVE -Dstart.screenshot="$PWD/target/start.png")
fi
mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}"
