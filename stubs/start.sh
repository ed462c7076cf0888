#!/usr/bin/env bash
# Starts the program against the stand-in devices of stubs/devices.txt, inside the project's own
# network namespace (stubs/netns.sh), as root. Lines typed here go to the stand-in devices:
# "NAME ACTION ARGS" acts at the hardware of the device started with that name.
# The Manual tab shows the stand-in manual page that stubs/netns.sh serves in the namespace.
# Build first: mvn -DskipTests package
set -euo pipefail
cd "$(dirname "$0")/.."
export LANG=C.UTF-8
exec stubs/netns.sh bash -c '
    java -cp target/test-classes standin.StandIn stubs/devices.txt <&0 & standin=$!
    sleep 1
    java -jar target/programmerfx-1.0.jar
    kill $standin'
