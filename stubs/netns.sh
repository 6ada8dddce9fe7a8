#!/usr/bin/env bash
# Stand-in network (not this project's code): runs a command inside a new Linux network namespace
# in which the devices' and the phone's addresses are this machine's own, as /32 addresses on lo:
# 192.168.4.1 (a device on its SoftAP), 192.168.4.2 (the phone on a SoftAP), 192.168.0.23 (the
# phone on the home LAN), 192.168.0.50 and 192.168.0.51 (devices on the home LAN). A route for
# 255.255.255.255 on lo delivers the UDP discovery broadcast. The rest of 192.168.0.0/24 is routed
# into a veth pair with nothing behind it, so those hosts stay silent, as absent hosts on a home LAN
# do; every other private address fails at once, and nothing leaves the machine. Needs root and
# iproute2. Usage: bash stubs/netns.sh COMMAND [ARGS...]
set -euo pipefail
ns="ajaqua-$$"
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip netns exec "$ns" ip link set lo up
for a in 192.168.4.1 192.168.4.2 192.168.0.23 192.168.0.50 192.168.0.51; do
  ip netns exec "$ns" ip addr add "$a/32" dev lo
done
ip netns exec "$ns" ip route add 255.255.255.255/32 dev lo
ip netns exec "$ns" ip link add lan type veth peer name lanpeer
ip netns exec "$ns" ip link set lan up
ip netns exec "$ns" ip link set lanpeer up
ip netns exec "$ns" ip route add 192.168.0.0/24 dev lan
ip netns exec "$ns" "$@"
