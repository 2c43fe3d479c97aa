#!/usr/bin/env python3
"""Stand-in for the UWB anchor on the serial port (the real device is not available).

It opens a pseudo-terminal, links it as the /dev/tty* name given on the command line (so that
`serial -C ttyUSB7` finds it) and answers the anchor's serial protocol as the serial module reads
and writes it: commands `<command><two-digit id>\\n` answered by type-1 packets, the 82 config
bytes after a `config` command, and, once started, one record every period as type-3 packets for
a tag at the given position (metres; the CIR of UWB i carries the phase -2π d_i/λ), plus type-4
log lines.

    python3 stubs/anchor.py --link /dev/ttyUSB7 --tag 1.0,2.0,0.5
"""
import argparse
import cmath
import math
import os
import random
import signal
import sys
import threading
import time
import tty

DIS_PER_DWTTIME = 0.0046917639786157855
CHANNEL_TO_LAMBDA = [0.0, 0.08579226, 0.07506822, 0.06672731, 0.07506822, 0.04619583, 0.0, 0.04619583]
CONFIG_BYTES = 82
TS_MASK = (1 << 40) - 1
UNITS_PER_SECOND = 1 / 1.5650040064102565e-11
ANTENNAS = "0.1,-0.1,0.0;0.0,-0.085,0.06;-0.1,-0.1,0.0;-0.085,0.0,0.06;" \
           "-0.1,0.1,0.0;0.0,0.085,0.06;0.1,0.1,0.0;0.085,0.0,0.06"


def packet(ptype, data, frame_index=0):
    """Two 0xFF bytes, type, frame index and 10-bit length, the data, checksum, CR LF."""
    head = bytes([0xFF, 0xFF, ptype << 2 | (frame_index >> 6) & 3,
                  (frame_index & 0x3F) << 2 | (len(data) >> 8) & 3, len(data) & 0xFF])
    return head + data + bytes([(0xFF - sum(data)) & 0xFF]) + b"\r\n"


class Anchor:
    def __init__(self, fd, anchor_id, tag_id, tag, antennas, period):
        self.fd = fd
        self.anchor_id = anchor_id
        self.tag_id = tag_id
        self.tag = tag
        self.antennas = antennas
        self.period = period
        self.config = bytes(CONFIG_BYTES)
        self.has_config = False
        self.running = False
        self.slot = 0
        self.lock = threading.Lock()

    def send(self, data):
        with self.lock:
            os.write(self.fd, data)

    def log(self, text):
        self.send(packet(4, text.encode()))

    def answer(self, cmd_id, text):
        self.send(packet(1, cmd_id + b" " + (text.encode() if isinstance(text, str) else text)))

    def serve(self):
        buf = b""
        while True:
            buf += os.read(self.fd, 4096)
            while b"\n" in buf:
                line, buf = buf.split(b"\n", 1)
                if len(line) < 3:
                    continue
                cmd, cmd_id = line[:-2].decode(errors="replace"), line[-2:]
                if cmd == "config":
                    self.answer(cmd_id, "OK!")
                    while len(buf) < CONFIG_BYTES:
                        buf += os.read(self.fd, 4096)
                    self.config, buf = buf[:CONFIG_BYTES], buf[CONFIG_BYTES:]
                    self.has_config = True
                else:
                    self.execute(cmd, cmd_id)

    def execute(self, cmd, cmd_id):
        if cmd == "id":
            self.answer(cmd_id, "%X" % self.anchor_id)
        elif cmd == "ping":
            self.answer(cmd_id, "pong")
        elif cmd == "status":
            self.answer(cmd_id, "running" if self.running else "idle")
        elif cmd in ("start", "stop", "reset"):
            was_running, self.running = self.running, cmd == "start"
            self.answer(cmd_id, "OK!")
            if self.running != was_running:
                self.log("Anchor %s." % ("started" if self.running else "stopped"))
        elif cmd == "rconfig":
            self.answer(cmd_id, self.config)
        elif cmd == "vconfig":
            self.answer(cmd_id, "Valid!" if self.has_config else "Invalid!")
        else:
            self.answer(cmd_id, "Unknown command: " + cmd)

    def measure(self):
        while True:
            time.sleep(self.period)
            if self.running:
                record = self.record()
                for i in range(0, len(record), 1023):
                    self.send(packet(3, record[i:i + 1023], i // 1023))

    def record(self):
        """One ranging record from the stored config, laid out as UwbResultDecoder reads it."""
        c = self.config
        resp_count = c[32]
        cir_offset = int.from_bytes(c[49:51], "little")
        cir_length = int.from_bytes(c[51:53], "little")
        compressed = c[53] == 1
        ant_delay = int.from_bytes(c[54:56], "little")
        channel = c[68]
        master = c[80]
        lam = CHANNEL_TO_LAMBDA[channel] if channel < len(CHANNEL_TO_LAMBDA) else 0
        n = len(self.antennas)
        d = [math.dist(self.tag, a) for a in self.antennas]
        self.slot += 1

        out = bytearray()
        out += self.slot.to_bytes(8, "big") + self.anchor_id.to_bytes(8, "big") + self.tag_id.to_bytes(8, "big")
        out += bytes([resp_count << 4 | n, channel << 5 | compressed << 4 | (cir_offset >> 6) & 0x0F,
                      (cir_offset & 0x3F) << 2 | (cir_length >> 8) & 3, cir_length & 0xFF, master])
        # Poll sent at anchor time T, received at tag time P; responses leave at P + D + k * delay.
        poll_tx = int(time.time() * UNITS_PER_SECOND) & TS_MASK
        poll_rx = random.getrandbits(40)
        reply, interval = int(1e-3 * UNITS_PER_SECOND), int(3e-4 * UNITS_PER_SECOND)
        out += poll_tx.to_bytes(5, "big") + poll_rx.to_bytes(5, "big")
        for k in range(resp_count):
            resp_tx = (poll_rx + reply + k * interval) & TS_MASK
            rx = [(poll_tx + round((d[master] + d[i]) / DIS_PER_DWTTIME) + reply + k * interval) & TS_MASK
                  for i in range(n)]
            out += bytes([(1 << n) - 1]) + resp_tx.to_bytes(5, "big") + rx[master].to_bytes(5, "big") + bytes([0])
            for i in range(n):
                if i != master:
                    diff = (rx[i] - rx[master]) & 0x3FF
                    out += bytes([diff & 0xFF, diff >> 8])
            for i in range(n):
                out += self.cir(rx[i], ant_delay, cir_offset, cir_length, compressed,
                                cmath.exp(-2j * math.pi * d[i] / lam) if lam else 1)
        return bytes(out)

    @staticmethod
    def cir(rx, ant_delay, offset, length, compressed, carrier):
        """A first path at raw sample offset + f / 64, rising there and peaking a sample later."""
        first = offset + ((rx + 47040 + ant_delay) % 64) / 64
        values = [8000 * math.exp(-(t - first - 1) ** 2 / 0.72) * carrier for t in range(length)]
        if compressed:
            ratio = 40
            return bytes([ratio]) + b"".join(
                bytes([min(255, round(abs(v) / ratio)), round(cmath.phase(v) / math.pi * 128) & 0xFF])
                for v in values)
        return bytes([0]) + b"".join(round(v.real).to_bytes(2, "little", signed=True)
                                     + round(v.imag).to_bytes(2, "little", signed=True) for v in values)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the UWB anchor on a serial port.")
    parser.add_argument("--link", default="/dev/ttyUSB7", help="name under which the port is linked")
    parser.add_argument("--tag", default="1.0,2.0,0.5", help="tag position x,y,z in metres")
    parser.add_argument("--antennas", default=ANTENNAS, help="antenna positions x,y,z;... in metres")
    parser.add_argument("--anchor-id", default="402C186CFC4C40A", help="anchor id in hex")
    parser.add_argument("--tag-id", default="2", help="tag id in hex")
    parser.add_argument("--period", type=float, default=0.1, help="seconds between records")
    args = parser.parse_args()

    master_fd, slave_fd = os.openpty()
    tty.setraw(slave_fd)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave_fd), args.link)
    print("Anchor stand-in on %s (%s)." % (args.link, os.ttyname(slave_fd)), flush=True)
    anchor = Anchor(master_fd, int(args.anchor_id, 16), int(args.tag_id, 16),
                    [float(v) for v in args.tag.split(",")],
                    [[float(v) for v in a.split(",")] for a in args.antennas.split(";")], args.period)
    threading.Thread(target=anchor.measure, daemon=True).start()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        anchor.serve()
    finally:
        os.remove(args.link)


if __name__ == "__main__":
    main()
