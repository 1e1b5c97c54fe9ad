#!/usr/bin/env python3
# Stand-in for a smart card: connects to the vsmartcard vpcd reader driver of pcscd and
# presents a card with the given ATR. Every APDU is answered 6D00 (instruction not supported);
# the keys live in SoftHSM2 behind libp11shim.so. Killing this program removes the card.
# Usage: vcard.py ATR_HEX [host [port]]
import socket
import struct
import sys
import time

POWER_OFF, POWER_ON, RESET, GET_ATR = 0, 1, 2, 4


def receive_exactly(connection, length):
    data = b""
    while len(data) < length:
        chunk = connection.recv(length - len(data))
        if not chunk:
            raise ConnectionError("vpcd closed the connection")
        data += chunk
    return data


def send(connection, payload):
    connection.sendall(struct.pack(">H", len(payload)) + payload)


def serve(connection, atr):
    while True:
        length, = struct.unpack(">H", receive_exactly(connection, 2))
        payload = receive_exactly(connection, length)
        if length == 1:
            if payload[0] == GET_ATR:
                send(connection, atr)
            # power off, power on and reset need no answer
        else:
            send(connection, bytes.fromhex("6D00"))


def main():
    atr = bytes.fromhex(sys.argv[1])
    host = sys.argv[2] if len(sys.argv) > 2 else "localhost"
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 35963
    while True:
        try:
            with socket.create_connection((host, port)) as connection:
                print("card inserted into vpcd at %s:%d, ATR %s" % (host, port, atr.hex().upper()), flush=True)
                serve(connection, atr)
        except OSError as ex:
            # vpcd not up yet, or pcscd restarted: try again
            print("vpcd: %s" % ex, flush=True)
            time.sleep(0.5)


if __name__ == "__main__":
    main()
