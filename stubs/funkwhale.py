#!/usr/bin/env python3
"""Stands in for a Funkwhale music site, as a visitor who is not signed in sees it:
  /                                   the site's page
  /api/v1/tracks/?playable=&ordering=&page=&page_size=   the tracks a visitor may see (their library is
                                      shared with everyone; playable=true: those with audio), paged with a "next" link
  /api/v1/listen/<uuid>/              the track's audio (MP3 of its length, stubs/media), for such tracks only
Data: stubs/data/funkwhale.json. Run: python3 stubs/funkwhale.py PORT (binds 127.0.0.1)."""
import json
import os
import sys

import media
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "funkwhale.json")))


def public(t):
    return DATA["libraries"][t["library"]] == "everyone"


def track(t):
    listen = "/api/v1/listen/%s/" % t["uuid"]
    return {"id": t["id"], "uuid": t["uuid"], "title": t["title"], "artist": {"name": t["artist"]},
            "album": {"title": t["album"]}, "creation_date": t["creation_date"], "listen_url": listen,
            "uploads": [{"duration": t["duration"], "mimetype": "audio/mpeg", "listen_url": listen}] if t["duration"] else []}


class Handler(media.Handler):
    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        if u.path == "/":
            return self.send(200, "<html><title>Funkwhale</title></html>", "text/html")
        if u.path == "/api/v1/tracks/":
            ts = [t for t in DATA["tracks"] if public(t) and (q.get("playable") != "true" or t["duration"])]
            order = q.get("ordering", "creation_date")
            ts.sort(key=lambda t: t[order.lstrip("-")], reverse=order.startswith("-"))
            page, size = int(q.get("page", 1)), int(q.get("page_size", 25))
            nxt = None
            if page * size < len(ts):
                nxt = "http://%s%s?%s" % (self.headers["Host"], u.path, urlencode(dict(q, page=page + 1)))
            return self.send(200, {"count": len(ts), "next": nxt, "previous": None,
                                   "results": [track(t) for t in ts[(page - 1) * size:page * size]]})
        parts = u.path.strip("/").split("/")
        if parts[:3] == ["api", "v1", "listen"] and len(parts) == 4:
            t = next((t for t in DATA["tracks"] if t["uuid"] == parts[3]), None)
            if t is None or not t["duration"]:
                return self.send(404, {"detail": "Not found."})
            if not public(t):
                return self.send(401, {"detail": "Authentication credentials were not provided."})
            return self.send(200, media.mp3(t["duration"]), "audio/mpeg")
        self.send(404, {"detail": "Not found."})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
