"""Playable media for the stand-in servers, made per request: silent MP3 frames (MPEG-1 Layer III,
32 kHz mono, 32 kbit/s, 36 ms a frame), an MPEG-TS that carries them (PAT, PMT, PCR and one audio
stream in PES packets), an hour of it for a live channel, and an HLS list that points at such TSes; and the request
handler that most stubs answer with. Imported by the stubs, not run."""
import json
import struct
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

FRAME = b"\xff\xfb\x18\xc0" + bytes(140)   # header, then zero side info and data: silence
FRAME_SECONDS = 1152 / 32000
PMT_PID, AUDIO_PID = 0x1000, 0x100


def frames(seconds):
    return int(seconds / FRAME_SECONDS) or 1


def mp3(seconds=30):
    return FRAME * frames(seconds)


def _crc32(data):
    """The MPEG-2 CRC of a PSI section."""
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7 if crc & 0x80000000 else crc << 1) & 0xFFFFFFFF
    return crc


def _section(table_id, body):
    n = 5 + len(body) + 4
    s = bytes([table_id, 0xB0 | n >> 8, n & 0xFF, 0, 1, 0xC1, 0, 0]) + body
    return s + struct.pack(">I", _crc32(s))


PAT = _section(0, struct.pack(">HH", 1, 0xE000 | PMT_PID))
PMT = _section(2, struct.pack(">HHBHH", 0xE000 | AUDIO_PID, 0xF000, 0x03, 0xE000 | AUDIO_PID, 0xF000))


def _packets(pid, data, cc, pcr=None):
    """TS packets of one payload unit; adaptation fields carry the PCR and the stuffing."""
    out, start = [], True
    while start or data:
        fixed = b"\x10" + struct.pack(">IH", pcr >> 1, (pcr & 1) << 15 | 0x7E00) if start and pcr is not None else b""
        chunk = data[:184 - (1 + len(fixed) if fixed else 0)]
        data = data[len(chunk):]
        n = 184 - len(chunk)
        af = (bytes([n - 1]) + (fixed or b"\x00"[:n - 1])).ljust(n, b"\xff") if n else b""
        out.append(bytes([0x47, (0x40 if start else 0) | pid >> 8, pid & 0xFF, (0x30 if af else 0x10) | cc[pid] & 15]) + af + chunk)
        cc[pid] += 1
        start = False
    return b"".join(out)


def _pts(t):
    return bytes([0x21 | (t >> 29 & 0x0E), t >> 22 & 0xFF, 0x01 | (t >> 14 & 0xFE), t >> 7 & 0xFF, 0x01 | (t << 1 & 0xFE)])


def chunks(seconds, start=0):
    """The TS in pieces: PES packets of ten MP3 frames from start seconds on, each with its PTS and a PCR, and the
    PAT and PMT before every tenth."""
    cc, i, n = {0: 0, PMT_PID: 0, AUDIO_PID: 0}, 0, frames(seconds)
    while i < n:
        t = (90000 * (start + 1) + int(i * FRAME_SECONDS * 90000)) % (1 << 33)
        es = FRAME * min(10, n - i)
        pes = b"\x00\x00\x01\xc0" + struct.pack(">H", len(es) + 8) + b"\x80\x80\x05" + _pts(t) + es
        psi = [_packets(0, (b"\x00" + PAT).ljust(184, b"\xff"), cc), _packets(PMT_PID, (b"\x00" + PMT).ljust(184, b"\xff"), cc)] if i % 100 == 0 else []
        yield b"".join(psi + [_packets(AUDIO_PID, pes, cc, t)])
        i += 10


def ts(seconds=120, start=0):
    return b"".join(chunks(seconds, start))


def size(seconds):
    """The length of ts(seconds), counted without making it: each PES (14 header bytes) fills one packet with the
    PCR's adaptation field (176 bytes) and 184 bytes a packet after that."""
    n = frames(seconds)
    return sum(188 * ((2 if i % 100 == 0 else 0) + 1 + -(-max(0, min(10, n - i) * 144 + 14 - 176) // 184)) for i in range(0, n, 10))


def live(handler, seconds=3600):
    """Answers a live channel: an hour of TS (a player needs its length to play it), written as it is made."""
    handler.send_response(200)
    handler.send_header("Content-Type", "video/mp2t")
    handler.send_header("Content-Length", str(size(seconds)))
    handler.end_headers()
    try:
        for c in chunks(seconds) if handler.command != "HEAD" else ():
            handler.wfile.write(c)
    except OSError:
        pass


def m3u8(segment, seconds=120, seg=None):
    """An HLS list of the whole length: one TS segment, or with seg a "segment?seg=N" (ts(seg, N * seg)) every seg seconds."""
    parts = [(seconds, segment)] if not seg else [(seg, "%s?seg=%d" % (segment, i)) for i in range(seconds // seg)]
    return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n#EXT-X-MEDIA-SEQUENCE:0\n" % parts[0][0] + \
        "".join("#EXTINF:%d.0,\n%s\n" % p for p in parts) + "#EXT-X-ENDLIST\n"


class Handler(BaseHTTPRequestHandler):
    """A stub's handler: send answers with JSON (of a dict or list), text or bytes, and their length; no request log."""
    def send(self, code, body, ctype="application/json"):
        body = body if isinstance(body, bytes) else json.dumps(body).encode() if ctype == "application/json" else body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def parts(self):
        """The path's parts, the query (its first value of each name) and this server's address as the client named it."""
        u = urlparse(self.path)
        return [s for s in u.path.split("/") if s], {k: v[0] for k, v in parse_qs(u.query).items()}, "http://" + self.headers["Host"]

    def log_message(self, *args):
        pass
