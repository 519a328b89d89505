#!/usr/bin/env python3
"""Stands in for a TV provider's Xtream-codes server and for the free lineup's file server.

Serves the small lineup of stubs/data/provider.json:
  /player_api.php?username=&password=[&action=get_live_categories|get_live_streams|get_vod_streams|get_series[&category_id=]
                                          |get_series_info&series_id=]
  /xmltv.php?username=&password=          XMLTV guide, built around the current time
  /get.php?username=&password=&type=m3u_plus   M3U playlist with url-tvg
  /live/<user>/<pass>/<id>.<ts|m3u8>      a live channel (an hour of MPEG-TS of silent MP3 frames, stubs/media / an
                                          hour-long HLS list of its 10 s segments, <id>.ts?seg=N)
  /movie/<user>/<pass>/<id>.<ext>, /series/<user>/<pass>/<episode id>.<ext>   a film's or episode's bytes, its length
  /free/lineup.json (a row's own "url", e.g. a YouTube channel, passes through), /free/guide.xml (trimmed guide), /free/epg.xml.gz (full feed), /free/live/<id>.ts
Usage: python3 stubs/provider.py PORT   (binds 127.0.0.1)
"""
import gzip
import json
import os
import sys
import time

import media
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse
from xml.sax.saxutils import escape, quoteattr

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "provider.json")))


def user_ok(user, pw):
    return next((u for u in DATA["users"] if u["username"] == user and u["password"] == pw), None)


def xmltv(ids):
    """Programmes for the given epg ids from two hours ago to ten hours ahead."""
    now = int(time.time())
    t0 = now - now % 1800 - 7200
    fmt = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv generator-info-name="provider-stub">']
    for cid in ids:
        out.append('<channel id=%s><display-name>%s</display-name></channel>' % (quoteattr(cid), escape(cid)))
    for cid in ids:
        shows, t, i = DATA["shows"].get(cid, []), t0, 0
        while shows and t < t0 + 12 * 3600:
            s = shows[i % len(shows)]
            stop = t + 60 * s.get("minutes", 30)
            out.append('<programme start="%s" stop="%s" channel=%s>' % (fmt(t), fmt(stop), quoteattr(cid)))
            out.append('<title>%s</title><desc>%s</desc><category>%s</category>'
                       % (escape(s["title"]), escape(s.get("desc", "")), escape(s.get("category", ""))))
            if s.get("actors") or s.get("director"):
                out.append("<credits>" + ("<director>%s</director>" % escape(s["director"]) if s.get("director") else "")
                           + "".join("<actor>%s</actor>" % escape(a) for a in s.get("actors", [])) + "</credits>")
            out.append("</programme>")
            t, i = stop, i + 1
    out.append("</tv>")
    return "\n".join(out).encode()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json"):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path
        host = "http://%s" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        user, pw = q.get("username", ""), q.get("password", "")
        streams = DATA["streams"]
        if path == "/player_api.php":
            u = user_ok(user, pw)
            if not u:
                return self.send(200, json.dumps({"user_info": {"auth": 0}}))
            action = q.get("action", "")
            if action == "get_live_categories":
                return self.send(200, json.dumps([{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                                                  for c in DATA["categories"]]))
            if action == "get_live_streams":
                cat = q.get("category_id")
                return self.send(200, json.dumps([
                    {"num": i + 1, "name": s["name"], "stream_type": "live", "stream_id": s["id"],
                     "stream_icon": "%s/logo/%d.png" % (host, s["id"]), "epg_channel_id": s["epg"] or None,
                     "category_id": s["cat"], "direct_source": s.get("direct", ""), "tv_archive": 0}
                    for i, s in enumerate(streams) if cat in (None, s["cat"])]))
            if action == "get_vod_streams":
                return self.send(200, json.dumps([
                    {"num": i + 1, "name": m["name"], "stream_type": "movie", "stream_id": m["id"], "category_id": m["cat"],
                     "container_extension": m.get("ext", "mp4")} for i, m in enumerate(DATA["movies"]) if q.get("category_id") in (None, m["cat"])]))
            if action == "get_series":
                return self.send(200, json.dumps([{"num": i + 1, "name": s["name"], "series_id": s["id"], "category_id": s["cat"]}
                                                  for i, s in enumerate(DATA["series"]) if q.get("category_id") in (None, s["cat"])]))
            if action == "get_series_info":
                s = next((s for s in DATA["series"] if str(s["id"]) == q.get("series_id")), None)
                if not s:
                    return self.send(200, "[]")
                return self.send(200, json.dumps({"info": {"name": s["name"]}, "episodes": {
                    n: [{"id": str(e["id"]), "episode_num": k + 1, "season": int(n), "title": e["title"], "container_extension": "mp4",
                         "info": {"duration_secs": e["seconds"]}} for k, e in enumerate(eps)] for n, eps in s["seasons"].items()}}))
            if action:
                return self.send(200, "[]")
            return self.send(200, json.dumps({
                "user_info": {"username": user, "password": pw, "auth": 1, "status": "Active",
                              "exp_date": u.get("exp_date"), "max_connections": "1"},
                "server_info": {"url": self.server.server_address[0], "port": str(self.server.server_port),
                                "server_protocol": "http", "timestamp_now": int(time.time())}}))
        if path == "/xmltv.php":
            if not user_ok(user, pw):
                return self.send(403, "forbidden", "text/plain")
            return self.send(200, xmltv(sorted({s["epg"] for s in streams if s["epg"]})), "application/xml")
        if path == "/get.php":
            if not user_ok(user, pw):
                return self.send(403, "forbidden", "text/plain")
            cats = {c["id"]: c["name"] for c in DATA["categories"]}
            auth = "username=%s&password=%s" % (quote(user), quote(pw))
            lines = ['#EXTM3U url-tvg="%s/xmltv.php?%s"' % (host, auth)]
            for s in streams:
                lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s/logo/%d.png" group-title="%s",%s'
                             % (s["epg"], s["name"], host, s["id"], cats[s["cat"]], s["name"]))
                lines.append("%s/live/%s/%s/%d.ts" % (host, quote(user), quote(pw), s["id"]))
            return self.send(200, "\n".join(lines) + "\n", "audio/x-mpegurl")
        parts = path.strip("/").split("/")
        if len(parts) == 4 and parts[0] == "live":
            sid, _, ext = parts[3].partition(".")
            if not user_ok(parts[1], parts[2]):
                return self.send(403, "forbidden", "text/plain")
            if not any(str(s["id"]) == sid for s in streams):
                return self.send(404, "no such stream", "text/plain")
            if ext == "m3u8":
                return self.send(200, media.m3u8("/live/%s/%s/%s.ts" % (parts[1], parts[2], sid), 3600, 10), "application/vnd.apple.mpegurl")
            if "seg" in q:
                return self.send(200, media.ts(10, int(q["seg"]) * 10), "video/mp2t")
            return media.live(self)
        if len(parts) == 4 and parts[0] in ("movie", "series"):
            vid, _, ext = parts[3].partition(".")
            if not user_ok(parts[1], parts[2]):
                return self.send(403, "forbidden", "text/plain")
            items = DATA["movies"] if parts[0] == "movie" else [e for s in DATA["series"] for eps in s["seasons"].values() for e in eps]
            item = next((i for i in items if str(i["id"]) == vid), None)
            if not item:
                return self.send(404, "no such video", "text/plain")
            return self.send(200, media.ts(item["seconds"]) if ext == "ts" else media.mp3(item["seconds"]), "video/mp2t" if ext == "ts" else "audio/mpeg")
        if path == "/free/lineup.json":
            return self.send(200, json.dumps({
                "channels": [{"name": f["name"], "url": f.get("url", "live/%s.ts" % f["id"]), "group": f["group"], "id": f["epg"],
                              "zips": f["zips"]} for f in DATA["free"]],
                "guide": "guide.xml", "epg": ["epg.xml.gz"]}))
        if path == "/free/guide.xml":
            return self.send(200, xmltv([f["epg"] for f in DATA["free"]]), "application/xml")
        if path == "/free/epg.xml.gz":
            return self.send(200, gzip.compress(xmltv([f["epg"] for f in DATA["free"]] + ["other.feed"])), "application/gzip")
        if len(parts) == 3 and parts[:2] == ["free", "live"]:
            if not any(f["id"] + ".ts" == parts[2] for f in DATA["free"]):
                return self.send(404, "no such stream", "text/plain")
            return media.live(self)
        self.send(404, "not found", "text/plain")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
