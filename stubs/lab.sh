#!/usr/bin/env bash
# Lab start: tries melvavo without real devices. Stand-in for the device network, Linux only, as
# root. Creates its own pair of network namespaces joined by a veth link (no discovery traffic
# leaves the machine), starts three stand-in devices on the far side (one current with a demo, one
# with firmware 3.2.0, one without HTTP) and the update server stand-in as downloads.updates.example
# (with a certificate made here, which melvavo trusts through a trust store), then starts
# target/melvavo.jar on the near side and cleans everything up when the program ends.
#
#   stubs/lab.sh [--windows] [JAVA_OPTION...]     e.g. stubs/lab.sh -Dmelvavo.version=1.0.0
#
# --windows starts melvavo as on Windows 11 with the PowerShell stand-in of stubs/windows first on
# PATH; its simulated network (a JSON file, printed at start) has the lab's link as its Ethernet
# adapter. Chromium then reports that it cannot start, which is expected in this mode.
#
# Build first (mvn -B verify); JAVA_HOME names the JDK 25. Needs an X display (DISPLAY).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
app=melvavo-lab devices=melvavo-lab-devices
pids= work= windows=
if [ "${1:-}" = --windows ]; then windows=1; shift; fi

cleanup() {
  [ -z "$pids" ] || kill $pids 2>/dev/null || true
  ip netns del "$app" 2>/dev/null || true
  ip netns del "$devices" 2>/dev/null || true
  rm -rf "/etc/netns/$app" "/etc/netns/$devices" ${work:+"$work"}
}
trap cleanup EXIT
cleanup
work=$(mktemp -d)

ip netns add "$app"
ip netns add "$devices"
ip -n "$app" link set lo up
ip -n "$devices" link set lo up
ip -n "$app" link add lab0 type veth peer name labpeer0 netns "$devices"
ip -n "$app" addr add 10.238.0.1/24 brd + dev lab0
ip -n "$devices" addr add 10.238.0.2/24 brd + dev labpeer0
for i in 11 12 13; do ip -n "$devices" addr add "10.238.0.$i/24" dev labpeer0; done
ip -n "$app" link set lab0 up
ip -n "$devices" link set labpeer0 up
for ns in "$app" "$devices"; do
  mkdir -p "/etc/netns/$ns"
  printf '127.0.0.1 localhost\n::1 localhost\n10.238.0.2 downloads.updates.example\n' > "/etc/netns/$ns/hosts"
done
# Let the addresses settle before the devices bind to them.
sleep 1

ip netns exec "$devices" python3 "$here/devices/devices.py" \
  10.238.0.11,7,3.4.0,Velobox,demo 10.238.0.12,8,3.2.0,Smartcube 10.238.0.13,9,3.4.0,Velobox,nohttp &
pids="$pids $!"

openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=downloads.updates.example \
  -addext subjectAltName=DNS:downloads.updates.example -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias updates -file "$work/cert.pem" -keystore "$work/trust.p12" \
  -storetype PKCS12 -storepass melvavo >/dev/null
ip netns exec "$devices" python3 "$here/update-server/server.py" "$work/cert.pem" "$work/key.pem" 10.238.0.2 &
pids="$pids $!"
set -- -Djavax.net.ssl.trustStore="$work/trust.p12" -Djavax.net.ssl.trustStorePassword=melvavo "$@"

if [ -n "$windows" ]; then
  export PATH="$here/windows:$PATH" MELVAVO_WINDOWS_NETWORK="$work/windows-network.json"
  MELVAVO_WINDOWS_ETHERNET_INDEX=$(ip netns exec "$app" cat /sys/class/net/lab0/ifindex)
  export MELVAVO_WINDOWS_ETHERNET_INDEX
  echo "simulated Windows network: $MELVAVO_WINDOWS_NETWORK (made at the first inspection; edit it to try other states)"
  set -- "-Dos.name=Windows 11" "$@"
fi
ip netns exec "$app" "$java" "$@" -jar "$top/target/melvavo.jar" || true
# A restart (after deleting browser data) leaves the new melvavo running in the namespace.
while [ -n "$(ip netns pids "$app")" ]; do sleep 1; done
