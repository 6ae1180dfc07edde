#!/usr/bin/env bash
# Starts the app the way a launcher tap does, under Robolectric, with the stub server on loopback;
# its screen is saved to target/screen.png.
set -e
cd "$(dirname "$0")"
mvn -B -ntp test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
