#!/usr/bin/env bash
# Stand-in network (not a real one): runs a command inside a network namespace of the project's
# own, so the program's scan broadcasts reach only the stand-in devices and never this machine's
# network. Needs root and iproute2.
#   stubs/netns.sh COMMAND [ARGS...]
# The namespace has the program's address 10.88.0.1/24, the stand-in device addresses
# 10.88.0.10-19 and 10.88.0.88 (the address "set IP" gives), loopback, and a hosts file that
# points the manual's host name at loopback, where the stand-in manual (stubs/manual/) is served
# on port 80. It is removed when the command ends.
set -euo pipefail
ns="lodi$$"
manual=
cleanup() {
    [ -n "$manual" ] && kill "$manual" 2>/dev/null || true
    ip netns del "$ns" 2>/dev/null || true
    rm -rf "/etc/netns/$ns"
}
trap cleanup EXIT
ip netns add "$ns"
ip -n "$ns" link set lo up
ip -n "$ns" link add lodi0 type veth peer name lodi1
ip -n "$ns" addr add 10.88.0.1/24 brd + dev lodi0
for host in $(seq 10 19) 88; do
    ip -n "$ns" addr add "10.88.0.$host/24" brd + dev lodi0
done
ip -n "$ns" link set lodi0 up
ip -n "$ns" link set lodi1 up
mkdir -p "/etc/netns/$ns"
printf '127.0.0.1 localhost\n127.0.0.1 www.vendor.example\n' > "/etc/netns/$ns/hosts"
ip netns exec "$ns" python3 -m http.server 80 --bind 127.0.0.1 \
    --directory "$(dirname "$0")/manual" >/dev/null 2>&1 &
manual=$!
status=0
ip netns exec "$ns" "$@" || status=$?
exit $status
