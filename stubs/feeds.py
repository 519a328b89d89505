#!/usr/bin/env python3
"""Stands in for the web feeds and links that the user's own sources read: M3U playlists (a user's
list, a radio station's .m3u, an ErsatzTV/Tunarr channel server's /iptv/channels.m3u), podcast and
headline RSS feeds, an Owncast site (/hls/stream.m3u8, /api/status) and the media those point at.
Files come from stubs/data/feeds/; "{base}" in them becomes this server's own address, so every link
in a list points back here. /media/<name> answers playable media made by its extension (stubs/media):
MP3 frames for .mp3, a live channel for .ts, an hour-long HLS list for .m3u8 (its segments are the same name as
.ts?seg=N), else a two-minute MPEG-TS.
Run: python3 stubs/feeds.py PORT (binds 127.0.0.1)."""
import os
import sys

import media
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "feeds")
TYPES = {".m3u": "audio/x-mpegurl", ".m3u8": "application/vnd.apple.mpegurl", ".xml": "application/rss+xml",
         ".mp3": "audio/mpeg", ".mp4": "video/mp4", ".ts": "video/mp2t", ".json": "application/json"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        path, seg = url.path, parse_qs(url.query).get("seg")
        ext = os.path.splitext(path)[1].lower()
        if path.startswith("/media/") and ext == ".ts" and not seg:
            return media.live(self)
        if path.startswith("/media/"):
            body = media.mp3() if ext == ".mp3" else media.m3u8(path[:-len(ext)] + ".ts", 3600, 10).encode() if ext == ".m3u8" \
                else media.ts(10, int(seg[0]) * 10) if seg else media.ts()
        else:
            f = os.path.normpath(os.path.join(ROOT, path.lstrip("/")))
            if not f.startswith(ROOT) or not os.path.isfile(f):
                return self.send_error(404)
            base = "http://%s" % (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
            with open(f, "rb") as fh:
                body = fh.read().replace(b"{base}", base.encode())
            if path == "/api/status":
                ext = ".json"
        self.send_response(200)
        self.send_header("Content-Type", TYPES.get(ext, "application/octet-stream"))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
