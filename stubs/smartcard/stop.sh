#!/bin/sh
# Stand-in for a smart card reader and card: stops vcard.py (card removed) and then pcscd, both by the
# PIDs start.sh wrote to $SC_DIR. Safe to run when they are not running. Settings: sc.conf.
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
. "$HERE/sc.conf"

# True when the process in pid file $1 is alive and not a zombie
running() {
	[ -f "$1" ] && ps -o stat= -p "$(cat "$1")" 2>/dev/null | grep -qv Z
}

for name in vcard pcscd; do
	if running "$SC_DIR/$name.pid"; then
		kill "$(cat "$SC_DIR/$name.pid")"
		tries=0
		while running "$SC_DIR/$name.pid" && [ $tries -lt 50 ]; do
			tries=$((tries + 1))
			sleep 0.1
		done
	fi
	rm -f "$SC_DIR/$name.pid"
done
