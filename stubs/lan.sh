#!/usr/bin/env bash
# Stand-in for the store's LAN: a network namespace whose loopback also carries a private address,
# $LAN_IP (10.77.0.2 unless set), with multicast for mDNS. Runs the given command inside it with
# LAN_IP exported. The first caller makes the namespace ($LAN_NS, pdvlan unless set) and removes it
# when its command ends; later callers join it, so the agent and the app reach each other there alone.
set -euo pipefail
ns=${LAN_NS:-pdvlan}
export LAN_IP=${LAN_IP:-10.77.0.2}
if ! ip netns list | grep -qw "$ns"; then
    ip netns add "$ns"
    trap 'ip netns del "$ns"' EXIT
    ip -n "$ns" link set lo up multicast on
    ip -n "$ns" addr add "$LAN_IP/32" dev lo
    ip -n "$ns" route add 224.0.0.0/4 dev lo
fi
ip netns exec "$ns" "$@"
