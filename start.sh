#!/bin/bash
# The start: builds the app, starts the local servers it needs (prosody from stubs/prosody; the
# chat backend replacement starts inside the run) and launches a launcher screen under
# Robolectric. It prints each screen's view tree and writes PNGs to target/app-run/.
# Usage: ./start.sh [chat|calling|<activity class>]   (default: chat)
set -e
cd "$(dirname "$0")"
bash stubs/prosody/start.sh
mvn -q -B test-compile exec:exec@start -Dapp.activity="${1:-chat}"
