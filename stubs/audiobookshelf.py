#!/usr/bin/env python3
"""Stands in for an Audiobookshelf server, from stubs/data/audiobookshelf.json:
  POST /login {"username", "password"}        -> {"user": {"id", "username", "token"}}; a wrong login answers 401
  GET /api/libraries?token=                    the libraries (books or podcasts)
  GET /api/libraries/<id>/items?token=         that library's items: their media's metadata
  GET /api/items/<id>?expanded=1&token=        one item; expanded, a book's tracks and a podcast's episodes with their content links
  GET /s/item/<id>/<file>?token=               a track's or an episode's bytes (MP3, stubs/media)
Usage: python3 stubs/audiobookshelf.py PORT   (binds 127.0.0.1)"""
import json
import os
import secrets
import sys

import media
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "audiobookshelf.json")))
TOKENS = {}  # token -> user id


def item(i, expanded):
    m = {"metadata": {"title": i["title"], "author": i["author"]}}
    if expanded and "tracks" in i:
        m["tracks"] = [{"index": n + 1, "title": t["title"], "duration": t["seconds"], "contentUrl": "/s/item/%s/%d.mp3" % (i["id"], n + 1)}
                       for n, t in enumerate(i["tracks"])]
    if expanded and "episodes" in i:
        m["episodes"] = [{"id": e["id"], "title": e["title"], "publishedAt": e["publishedAt"], "duration": e["seconds"],
                          "audioTrack": {"contentUrl": "/s/item/%s/%s.mp3" % (i["id"], e["id"])}} for e in i["episodes"]]
    lib = next(l for l in DATA["libraries"] if l["id"] == i["libraryId"])
    return {"id": i["id"], "libraryId": i["libraryId"], "mediaType": lib["mediaType"], "media": m}


class Handler(media.Handler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if urlparse(self.path).path != "/login":
            return self.send(404, {})
        u = next((u for u in DATA["users"] if u["username"] == body.get("username") and u["password"] == body.get("password")), None)
        if not u:
            return self.send(401, b"Invalid username or password", "text/plain")
        token = secrets.token_hex(16)
        TOKENS[token] = u["id"]
        self.send(200, {"user": {"id": u["id"], "username": u["username"], "token": token}})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        if q.get("token") not in TOKENS:
            return self.send(401, b"Unauthorized", "text/plain")
        if url.path == "/api/libraries":
            return self.send(200, {"libraries": DATA["libraries"]})
        if len(parts) == 4 and parts[:2] == ["api", "libraries"] and parts[3] == "items":
            res = [item(i, False) for i in DATA["items"] if i["libraryId"] == parts[2]]
            return self.send(200, {"results": res, "total": len(res)})
        i = next((i for i in DATA["items"] if len(parts) > 2 and i["id"] == parts[2]), None)
        if i and parts[:2] == ["api", "items"] and len(parts) == 3:
            return self.send(200, item(i, q.get("expanded") == "1"))
        if i and parts[:2] == ["s", "item"] and len(parts) == 4:
            name = parts[3].rsplit(".", 1)[0]
            t = (i["tracks"][int(name) - 1] if name.isdigit() and int(name) <= len(i.get("tracks", [])) else
                 next((e for e in i.get("episodes", []) if e["id"] == name), None))
            if t:
                return self.send(200, media.mp3(t["seconds"]), "audio/mpeg")
        self.send(404, {})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
