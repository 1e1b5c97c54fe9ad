#!/bin/sh
# Stand-in for a smart card reader and card: starts pcscd with the vpcd reader from $SC_DIR (see setup.sh)
# and vcard.py, which puts the card with $ATR into reader "$READER_FRIENDLYNAME 00 00".
# Waits until the card is visible. Does nothing for a part that is already running. Settings: sc.conf.
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
. "$HERE/sc.conf"

# True when the process in pid file $1 is alive and not a zombie
running() {
	[ -f "$1" ] && ps -o stat= -p "$(cat "$1")" 2>/dev/null | grep -qv Z
}

if ! running "$SC_DIR/pcscd.pid"; then
	# systemd's socket-activated pcscd would hold /run/pcscd/pcscd.comm
	if [ -d /run/systemd/system ]; then
		systemctl stop pcscd.socket pcscd.service 2>/dev/null || true
	fi
	# files left by a pcscd that is gone (or a zombie)
	if [ -f /run/pcscd/pcscd.pid ] && ! running /run/pcscd/pcscd.pid; then
		rm -f /run/pcscd/pcscd.pid /run/pcscd/pcscd.comm
	fi
	pcscd --foreground --config "$SC_DIR/reader.conf.d" </dev/null >"$SC_DIR/pcscd.log" 2>&1 &
	echo $! > "$SC_DIR/pcscd.pid"
fi

if ! running "$SC_DIR/vcard.pid"; then
	/usr/bin/python3 "$HERE/vcard.py" "$ATR" localhost "$VPCD_PORT" </dev/null >"$SC_DIR/vcard.log" 2>&1 &
	echo $! > "$SC_DIR/vcard.pid"
fi

tries=0
until opensc-tool --reader "$READER_FRIENDLYNAME 00 00" --atr >/dev/null 2>&1; do
	tries=$((tries + 1))
	if [ $tries -ge 40 ]; then
		echo "start.sh: no card in reader \"$READER_FRIENDLYNAME 00 00\" after 10 s; see $SC_DIR/pcscd.log and $SC_DIR/vcard.log" >&2
		exit 1
	fi
	sleep 0.25
done
echo "start.sh: card $ATR in reader \"$READER_FRIENDLYNAME 00 00\""
