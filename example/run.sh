#!/usr/bin/env bash
# The start: runs the example host (WireGuardExample) against a WireGuard server on this machine.
#   example/run.sh              starts wireguard-go, writes the connect config and runs the example
#   example/run.sh config.json  runs the example with that connect config, against its own server
# wireguard-go listens on UDP in the root network namespace; its interface, with the server's
# tunnel address, is moved into a network namespace of this run, so no tunnel address leaves it.
set -euo pipefail
cd "$(dirname "$0")/.."

missing=""
for pkg in libssl-dev libcjson-dev wireguard-go wireguard-tools iproute2; do
  dpkg -s "$pkg" >/dev/null 2>&1 || missing="$missing $pkg"
done
if [ -n "$missing" ]; then
  apt-get update -q && apt-get install -y -q --no-install-recommends $missing
fi

if [ $# -gt 0 ]; then
  config=$(realpath "$1")
else
  work=$(mktemp -d)
  ns=vpnzet-example-$$
  dev=wgex$$
  port=$((40000 + RANDOM % 20000))
  server_pid=""
  cleanup() {
    [ -z "$server_pid" ] || { kill "$server_pid" 2>/dev/null; wait "$server_pid" 2>/dev/null; } || true
    ip netns del "$ns" 2>/dev/null || true
    rm -rf "$work"
  }
  trap cleanup EXIT
  umask 077
  wg genkey > "$work/server.key"
  wg genkey > "$work/client.key"

  WG_PROCESS_FOREGROUND=1 wireguard-go "$dev" &
  server_pid=$!
  for _ in $(seq 50); do [ -S "/var/run/wireguard/$dev.sock" ] && break; sleep 0.1; done
  wg set "$dev" private-key "$work/server.key" listen-port "$port" \
    peer "$(wg pubkey < "$work/client.key")" allowed-ips 10.9.0.2/32
  ip netns add "$ns"
  ip link set "$dev" netns "$ns"
  ip -n "$ns" address add 10.9.0.1/24 dev "$dev"
  ip -n "$ns" link set "$dev" up

  config=$work/config.json
  cat > "$config" <<JSON
{
  "interface": {"privateKey": "$(cat "$work/client.key")", "addresses": ["10.9.0.2/32"], "dns": ["10.9.0.1"], "mtu": 1420},
  "peer": {"publicKey": "$(wg pubkey < "$work/server.key")", "endpoint": "127.0.0.1:$port",
           "allowedIps": ["10.9.0.0/24"], "persistentKeepalive": 25},
  "notificationTitle": "VPN example",
  "notificationDescription": "Connected to wireguard-go"
}
JSON
  echo "wireguard-go $dev listens on 127.0.0.1:$port; its tunnel address 10.9.0.1 is in namespace $ns"
fi

mvn -q test -Dtest=WireGuardExample -Dsurefire.failIfNoSpecifiedTests=false -Dexample.config="$config"
