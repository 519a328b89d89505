#!/usr/bin/env python3
"""Stands in for an Emby or a Jellyfin server (they answer the same calls), from stubs/data/mediaserver.json:
  POST /Users/AuthenticateByName {"Username", "Pw"} (with an X-Emby-Authorization header naming the device)
       -> {"AccessToken", "User": {"Id", "Name"}}; a wrong login answers 401
  GET /LiveTv/Channels?api_key=                    the live TV channels, by number
  GET /Users/<id>/Items?api_key=&IncludeItemTypes=&SortBy=   the user's items of those types, sorted by those fields
  GET /Videos/<id>/stream?api_key=                 a channel's or an item's bytes (an MPEG-TS, stubs/media)
Usage: python3 stubs/mediaserver.py PORT   (binds 127.0.0.1)"""
import json
import os
import secrets
import sys

import media
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "mediaserver.json")))
TOKENS = {}  # access token -> user id
FIELDS = {"SortName": "Name", "SeriesSortName": "SeriesName"}


class Handler(media.Handler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if urlparse(self.path).path != "/Users/AuthenticateByName":
            return self.send(404, {})
        if "DeviceId=" not in self.headers.get("X-Emby-Authorization", ""):
            return self.send(400, {"error": "no device"})
        u = next((u for u in DATA["users"] if u["Name"] == body.get("Username") and u["Password"] == body.get("Pw")), None)
        if not u:
            return self.send(401, {"error": "Invalid username or password"})
        token = secrets.token_hex(16)
        TOKENS[token] = u["Id"]
        self.send(200, {"AccessToken": token, "User": {"Id": u["Id"], "Name": u["Name"]}})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        uid = TOKENS.get(q.get("api_key"))
        if not uid:
            return self.send(401, {})
        if url.path == "/LiveTv/Channels":
            chans = sorted(DATA["channels"], key=lambda c: int(c["Number"]))
            return self.send(200, {"Items": chans, "TotalRecordCount": len(chans)})
        if len(parts) == 3 and parts[0] == "Users" and parts[2] == "Items":
            if parts[1] != uid:
                return self.send(403, {})
            types = q.get("IncludeItemTypes", "").split(",")
            items = [dict(i, RunTimeTicks=i.get("seconds", 0) * 10000000) for i in DATA["items"] if not types[0] or i["Type"] in types]
            for f in reversed([FIELDS.get(s, s) for s in q.get("SortBy", "").split(",") if s]):
                items.sort(key=lambda i: (f in i, i.get(f, 0)))
            return self.send(200, {"Items": items, "TotalRecordCount": len(items)})
        if len(parts) == 3 and parts[0] == "Videos" and parts[2] == "stream":
            i = next((i for i in DATA["items"] + DATA["channels"] if i["Id"] == parts[1]), None)
            if not i:
                return self.send(404, {})
            return self.send(200, media.ts(i.get("seconds", 120)), "video/mp2t")
        self.send(404, {})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
