#!/bin/sh
# Stand-in for a smart card reader, card and card driver: one-time set-up (run as root, no stdin needed).
# Installs pcscd + vsmartcard-vpcd (reader), SoftHSM2 (key store behind the card) and the tools if missing,
# writes the reader conf and softhsm2.conf under $SC_DIR, creates the token with the signer key and
# certificate from the test PKI ($PKI_DIR/signer.key.pem + signer.pem; a self-signed pair when they are
# missing) and builds the PKCS#11 driver $SHIM_PATH from p11shim.c.
# Running it again makes a fresh token (new slot ID) and rebuilds the driver. Settings: sc.conf.
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
. "$HERE/sc.conf"
PROJECT_ROOT=$(cd "$HERE/../.." && pwd)
case "$PKI_DIR" in
	/*) ;;
	*) PKI_DIR="$PROJECT_ROOT/$PKI_DIR" ;;
esac

missing=""
for package in pcscd vsmartcard-vpcd softhsm2 opensc openssl python3 gcc libc6-dev libp11-kit-dev; do
	dpkg-query -W -f '${Status}' "$package" 2>/dev/null | grep -q " installed$" || missing="$missing $package"
done
if [ -n "$missing" ]; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q --no-install-recommends $missing </dev/null
fi

# Reader: one vpcd line gives the readers "$READER_FRIENDLYNAME 00 00" (port VPCD_PORT) and "... 00 01"
mkdir -p "$SC_DIR/reader.conf.d"
VPCD_LIBPATH=$(sed -n 's/^LIBPATH[[:space:]]*//p' /etc/reader.conf.d/vpcd)
cat > "$SC_DIR/reader.conf.d/vpcd" <<END
FRIENDLYNAME "$READER_FRIENDLYNAME"
DEVICENAME /dev/null:$VPCD_PORT
LIBPATH $VPCD_LIBPATH
CHANNELID $VPCD_PORT
END

# Key store: a fresh SoftHSM2 token
rm -rf "$SC_DIR/tokens"
mkdir -p "$SC_DIR/tokens"
cat > "$SC_DIR/softhsm2.conf" <<END
directories.tokendir = $SC_DIR/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
slots.mechanisms = ALL
library.reset_on_fork = false
END
export SOFTHSM2_CONF="$SC_DIR/softhsm2.conf"
softhsm2-util --init-token --free --label "$TOKEN_LABEL" --so-pin "$SO_PIN" --pin "$PIN"

# Signer key (PKCS#8 PEM) and certificate
if [ -f "$PKI_DIR/signer.key.pem" ] && [ -f "$PKI_DIR/signer.pem" ]; then
	KEY_FILE="$PKI_DIR/signer.key.pem"
	CERT_FILE="$PKI_DIR/signer.pem"
else
	echo "setup.sh: no $PKI_DIR/signer.pem + signer.key.pem, using a self-signed key and certificate" >&2
	KEY_FILE="$SC_DIR/selfsigned.key.pem"
	CERT_FILE="$SC_DIR/selfsigned.pem"
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "$CERT_SUBJECT" \
		-addext "keyUsage=critical,digitalSignature,nonRepudiation" \
		-keyout "$KEY_FILE" -out "$CERT_FILE" 2>/dev/null
fi
softhsm2-util --import "$KEY_FILE" --token "$TOKEN_LABEL" --label "$KEY_LABEL" --id "$KEY_ID" --pin "$PIN"
openssl x509 -in "$CERT_FILE" -outform DER -out "$SC_DIR/signer.der"
pkcs11-tool --module "$SOFTHSM2_MODULE" --token-label "$TOKEN_LABEL" --login --pin "$PIN" \
	--write-object "$SC_DIR/signer.der" --type cert --id "$KEY_ID" --label "$KEY_LABEL" >/dev/null

# Card driver: the forwarding PKCS#11 module, with the settings above compiled in
mkdir -p "$(dirname "$SHIM_PATH")"
gcc -shared -fPIC -O2 -Wall -fvisibility=hidden -I/usr/include/p11-kit-1 \
	-DP11SHIM_DEFAULT_MODULE="\"$SOFTHSM2_MODULE\"" \
	-DP11SHIM_DEFAULT_SLOT_DESCRIPTION="\"$READER_FRIENDLYNAME 00 00\"" \
	-DP11SHIM_DEFAULT_TOKEN_LABEL="\"$TOKEN_LABEL\"" \
	-DP11SHIM_DEFAULT_SOFTHSM2_CONF="\"$SOFTHSM2_CONF\"" \
	-o "$SHIM_PATH.tmp" "$HERE/p11shim.c" -ldl -lpthread
mv -f "$SHIM_PATH.tmp" "$SHIM_PATH"

echo "setup.sh: reader \"$READER_FRIENDLYNAME 00 00\", ATR $ATR, token \"$TOKEN_LABEL\" (PIN $PIN), driver $SHIM_PATH"
