"""Stand-in for the web sites behind the YouTube, retro and Local News channels:
YouTube's channel and playlist feeds (/feeds/videos.xml?channel_id= / ?playlist_id=) and /channel/ID/live pages, and the app
site's retro lineups (/retro/lineups.json) and Local News station lists (/localnews/stations.json?zip=).
Data: stubs/data/yt.json, retro.json, localnews.json. Usage: python3 stubs/yt.py PORT"""
import json, os, sys
from html import escape
from http.server import ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

import media

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def feed(title, videos):
    entries = "".join(
        "<entry><id>yt:video:%s</id><yt:videoId>%s</yt:videoId>"
        "<title>%s</title><published>%s</published></entry>" % (v["id"], v["id"], escape(v["title"]), v["published"])
        for v in videos)
    return ('<?xml version="1.0" encoding="UTF-8"?><feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" '
            'xmlns="http://www.w3.org/2005/Atom"><title>%s</title>%s</feed>' % (escape(title), entries))


def live_page(cid, ch):
    vid = ch.get("live")
    canon = "https://www.youtube.com/watch?v=%s" % vid if vid else "https://www.youtube.com/channel/%s" % cid
    return '<html><head><link rel="canonical" href="%s"><title>%s</title></head><body></body></html>' % (canon, escape(ch["title"]))


def stations(zip_code):
    ln = load("localnews.json")
    city = next((c for c in ln["cities"] if any(zip_code.startswith(p) for p in c["zips"])), None)
    city = city or next(c for c in ln["cities"] if c["slug"] == ln["default"])
    return {"slug": city["slug"], "stations": city["stations"]}


class H(media.Handler):
    def do_GET(self):
        u = urlparse(self.path)
        q = parse_qs(u.query)
        parts = u.path.strip("/").split("/")
        yt = load("yt.json")
        chans = yt["channels"]
        if u.path == "/feeds/videos.xml":
            cid = q.get("channel_id", [""])[0]
            pid = q.get("playlist_id", [""])[0]
            if cid in chans:  # a channel's uploads, newest first
                ch = chans[cid]
                return self.send(200, feed(ch["title"], sorted(ch["uploads"], key=lambda v: v["published"], reverse=True)), "application/atom+xml")
            if pid in yt["playlists"]:  # a playlist, in its own order
                pl = yt["playlists"][pid]
                return self.send(200, feed(pl["title"], pl["videos"]), "application/atom+xml")
        elif len(parts) == 3 and parts[0] == "channel" and parts[2] == "live" and parts[1] in chans:
            return self.send(200, live_page(parts[1], chans[parts[1]]), "text/html")
        elif u.path == "/retro/lineups.json":
            return self.send(200, load("retro.json"))
        elif u.path == "/localnews/stations.json":
            return self.send(200, stations(q.get("zip", [""])[0]))
        self.send(404, "not found", "text/plain")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), H).serve_forever()
