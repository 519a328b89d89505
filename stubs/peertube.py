#!/usr/bin/env python3
"""Stands in for a PeerTube site:
  /, /c/<channel>[/...], /a/<account>[/...]            the site's, a channel's and an account's pages
  /api/v1/videos, /api/v1/video-channels/<channel>/videos, /api/v1/accounts/<account>/videos
        ?start=&count=&sort=(-)publishedAt|name       the public videos of the site, channel or account, with their total
  /api/v1/videos/<uuid>                               a public or unlisted video, with its HLS list (streamingPlaylists)
  /static/streaming-playlists/hls/<uuid>/master.m3u8  that list; its segment (.ts) is the video's length of stubs/media
Data: stubs/data/peertube.json. Run: python3 stubs/peertube.py PORT (binds 127.0.0.1)."""
import json
import os
import sys

import media
from http.server import ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "peertube.json")))


def video(v, full=False, host=""):
    ch = DATA["channels"][v["channel"]]
    out = {"uuid": v["uuid"], "name": v["name"], "duration": v["duration"], "publishedAt": v["publishedAt"],
           "privacy": {"id": v["privacy"]}, "channel": {"name": v["channel"], "displayName": ch["displayName"]},
           "account": {"name": ch["account"], "displayName": DATA["accounts"][ch["account"]]}}
    if full:
        out["files"] = []
        out["streamingPlaylists"] = [{"type": 1, "playlistUrl": "%s/static/streaming-playlists/hls/%s/master.m3u8" % (host, v["uuid"])}]
    return out


class Handler(media.Handler):
    def do_GET(self):
        p, q, host = self.parts()
        known = {"c": DATA["channels"], "a": DATA["accounts"], "video-channels": DATA["channels"], "accounts": DATA["accounts"]}
        if not p or p[0] in ("c", "a") and len(p) > 1 and p[1] in known[p[0]]:
            return self.send(200, "<html><title>PeerTube</title></html>", "text/html")
        if p[:2] == ["api", "v1"] and p[-1] == "videos":
            if len(p) == 5 and p[2] in known and p[3] in known[p[2]]:
                own = (lambda v: v["channel"] == p[3]) if p[2] == "video-channels" else (lambda v: DATA["channels"][v["channel"]]["account"] == p[3])
            elif len(p) == 3:
                own = lambda v: True
            else:
                return self.send(404, {"error": "Not found"})
            vs = [v for v in DATA["videos"] if v["privacy"] == 1 and own(v)]
            sort = q.get("sort", "-publishedAt")
            vs.sort(key=lambda v: v[sort.lstrip("-")], reverse=sort.startswith("-"))
            start, count = int(q.get("start", 0)), min(int(q.get("count", 15)), 100)
            return self.send(200, {"total": len(vs), "data": [video(v) for v in vs[start:start + count]]})
        v = next((v for v in DATA["videos"] if v["uuid"] in p), None)
        if p[:3] == ["api", "v1", "videos"] and len(p) == 4 and v:
            return self.send(403, {"error": "Cannot get this private video"}) if v["privacy"] == 3 else self.send(200, video(v, True, host))
        if p[:3] == ["static", "streaming-playlists", "hls"] and v and v["privacy"] != 3:
            if p[-1] == "master.m3u8":
                return self.send(200, media.m3u8("%s-0.ts" % v["uuid"], v["duration"]), "application/vnd.apple.mpegurl")
            if p[-1] == "%s-0.ts" % v["uuid"]:
                return self.send(200, media.ts(v["duration"]), "video/mp2t")
        self.send(404, {"error": "Not found"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
