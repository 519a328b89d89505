#!/usr/bin/env python3
"""Stands in for a Navidrome server's Subsonic API, from stubs/data/navidrome.json. Every /rest/<call> signs in with
u= (user), s= (a salt) and t= (md5 of password + salt) and answers JSON {"subsonic-response": {"status": "ok"|"failed", ...}}:
  getInternetRadioStations            the internet radio stations, their streams at /radio/<id> here
  getAlbumList2?type=&size=&offset=   the albums (alphabeticalByName: by name)
  getAlbum?id=                        an album with its songs in track order
  stream?id=                          a song's bytes (MP3, stubs/media)
Usage: python3 stubs/navidrome.py PORT   (binds 127.0.0.1)"""
import hashlib
import json
import os
import sys

import media
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "navidrome.json")))


class Handler(BaseHTTPRequestHandler):
    def send(self, body, ctype="application/json"):
        if isinstance(body, dict):
            body = json.dumps({"subsonic-response": dict(body, status=body.get("status", "ok"), version="1.16.1")}).encode()
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, code, message):
        self.send({"status": "failed", "error": {"code": code, "message": message}})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        host = "http://%s" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        if url.path.startswith("/radio/") and any(s["id"] == url.path[7:] for s in DATA["stations"]):
            return self.send(media.mp3(120), "audio/mpeg")
        call = url.path[len("/rest/"):].replace(".view", "") if url.path.startswith("/rest/") else None
        if not call:
            self.send_response(404)
            return self.end_headers()
        if not any(u["username"] == q.get("u") and hashlib.md5((u["password"] + q.get("s", "")).encode()).hexdigest() == q.get("t")
                   for u in DATA["users"]):
            return self.fail(40, "Wrong username or password")
        songs = {s["id"]: (a, s) for a in DATA["albums"] for s in a["songs"]}
        if call == "getInternetRadioStations":
            return self.send({"internetRadioStations": {"internetRadioStation": [
                {"id": s["id"], "name": s["name"], "streamUrl": "%s/radio/%s" % (host, s["id"]), "homePageUrl": s["homePageUrl"]}
                for s in DATA["stations"]]}})
        if call == "getAlbumList2":
            albums = sorted(DATA["albums"], key=lambda a: a["name"].lower()) if q.get("type") == "alphabeticalByName" else DATA["albums"]
            off = int(q.get("offset", 0))
            return self.send({"albumList2": {"album": [{"id": a["id"], "name": a["name"], "artist": a["artist"], "songCount": len(a["songs"])}
                                                       for a in albums[off:off + int(q.get("size", 10))]]}})
        if call == "getAlbum":
            a = next((a for a in DATA["albums"] if a["id"] == q.get("id")), None)
            if not a:
                return self.fail(70, "Album not found")
            return self.send({"album": {"id": a["id"], "name": a["name"], "artist": a["artist"], "song": [
                {"id": s["id"], "title": s["title"], "track": s["track"], "duration": s["seconds"], "album": a["name"], "artist": a["artist"]}
                for s in sorted(a["songs"], key=lambda s: s["track"])]}})
        if call == "stream" and q.get("id") in songs:
            return self.send(media.mp3(songs[q["id"]][1]["seconds"]), "audio/mpeg")
        self.fail(70, "Not found")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
