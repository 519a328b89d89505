#!/usr/bin/env python3
"""Stands in for the DVR boxes on a home network (one server answers for each kind):
  Channels DVR  /devices/ANY/channels.m3u                  its lineup as M3U; /devices/ANY/channels/<number>/stream.mpg
  TVHeadend     /playlist/channels                         its enabled channels as M3U; /stream/channelid/<uuid>
  NextPVR       /service?method=session.initiate&ver=&device=   a session id and salt
                /service?method=session.login&sid=&md5=    signs the session in when md5 is md5(":" + md5(PIN) + ":" + salt)
                /service?method=channel.list&sid=          the channels, for a signed-in session; /live?channel=<number>&sid=
Streams are MPEG-TS (stubs/media). Data: stubs/data/dvr.json. Run: python3 stubs/dvr.py PORT (binds 127.0.0.1)."""
import hashlib
import json
import os
import secrets
import sys

import media
from http.server import ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "dvr.json")))
SESSIONS = {}  # sid -> [salt, signed in]


def md5(s):
    return hashlib.md5(s.encode()).hexdigest()


class Handler(media.Handler):
    def do_GET(self):
        p, q, host = self.parts()
        s = SESSIONS.get(q.get("sid"))
        if p == ["devices", "ANY", "channels.m3u"]:
            return self.send(200, "#EXTM3U\n" + "".join(
                '#EXTINF:-1 channel-id="%s" tvg-chno="%s" group-title="%s",%s\n%s/devices/ANY/channels/%s/stream.mpg\n'
                % (c["number"], c["number"], c["group"], c["name"], host, c["number"]) for c in DATA["channels_dvr"]), "audio/x-mpegurl")
        if p == ["playlist", "channels"]:
            return self.send(200, "#EXTM3U\n" + "".join(
                '#EXTINF:-1 tvg-id="%s" tvg-chno="%d",%s\n%s/stream/channelid/%s?profile=pass\n' % (c["uuid"], c["number"], c["name"], host, c["uuid"])
                for c in DATA["tvheadend"] if c["enabled"]), "audio/x-mpegurl")
        if p == ["service"]:
            m = q.get("method")
            if m == "session.initiate":
                sid, salt = secrets.token_hex(8), secrets.token_hex(8)
                SESSIONS[sid] = [salt, False]
                return self.send(200, {"stat": "ok", "sid": sid, "salt": salt})
            if m == "session.login" and s:
                s[1] = q.get("md5") == md5(":" + md5(DATA["nextpvr"]["pin"]) + ":" + s[0])
                return self.send(200, {"stat": "ok"} if s[1] else {"stat": "fail", "error": "Login failed"})
            if m == "channel.list":
                return self.send(200, {"channels": DATA["nextpvr"]["channels"]}) if s and s[1] else self.send(401, {"stat": "fail", "error": "Not signed in"})
            return self.send(400, {"stat": "fail", "error": "Unknown method"})
        live = p == ["live"] and s and s[1] and any(str(c["channelNumber"]) == q.get("channel") for c in DATA["nextpvr"]["channels"])
        if live or len(p) == 5 and p[:3] == ["devices", "ANY", "channels"] and any(c["number"] == p[3] for c in DATA["channels_dvr"]) \
                or p[:2] == ["stream", "channelid"] and any(c["uuid"] == p[-1] and c["enabled"] for c in DATA["tvheadend"]):
            return media.live(self)
        self.send(404, {"error": "not found"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
