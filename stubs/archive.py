#!/usr/bin/env python3
"""Stands in for the Internet Archive (archive.org):
  /details/<id>                              an item's or collection's page
  /advancedsearch.php?q=collection:<id>&fl[]=&sort[]=<field> asc|desc&rows=&page=&output=json
                                             the items of a collection, with the fields asked for, paged, and numFound
  /metadata/<id>                             an item's metadata and its files ({} when there is no such item)
  /download/<id>/<file>                      a file of an item: MP3 for .mp3, else an MPEG-TS (stubs/media), of its length
Data: stubs/data/archive.json. Run: python3 stubs/archive.py PORT (binds 127.0.0.1)."""
import json
import os
import sys

import media
from http.server import ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "archive.json")))


class Handler(media.Handler):
    def do_GET(self):
        u = urlparse(self.path)
        q = parse_qs(u.query)
        p = [unquote(s) for s in u.path.split("/") if s]
        item = DATA.get(p[1]) if len(p) > 1 else None
        if p[:1] == ["details"] and item:
            return self.send(200, "<html><title>%s : Internet Archive</title></html>" % item["title"], "text/html")
        if p == ["advancedsearch.php"]:
            field, _, value = q.get("q", [""])[0].partition(":")
            if field != "collection":
                return self.send(400, {"error": "only collection: searches here"})
            docs = [dict(v, identifier=k) for k, v in DATA.items() if value in v.get("collection", [])]
            for s in reversed(q.get("sort[]", [])):
                key, _, way = s.partition(" ")
                docs.sort(key=lambda d: d.get(key, ""), reverse=way == "desc")
            rows, page = int(q.get("rows", ["50"])[0]), int(q.get("page", ["1"])[0])
            fl = q.get("fl[]", ["identifier"])
            return self.send(200, {"response": {"numFound": len(docs), "start": (page - 1) * rows,
                                                "docs": [{f: d[f] for f in fl if f in d} for d in docs[(page - 1) * rows:page * rows]]}})
        if p[:1] == ["metadata"]:
            if not item:
                return self.send(200, {})
            return self.send(200, {"metadata": {k: v for k, v in item.items() if k != "files"} | {"identifier": p[1]},
                                   "files": item.get("files", [])})
        if p[:1] == ["download"] and item:
            f = next((f for f in item.get("files", []) if f["name"] == "/".join(p[2:])), None)
            if f:
                sec = float(f.get("length", "30"))
                return self.send(200, media.mp3(sec), "audio/mpeg") if f["name"].endswith(".mp3") else self.send(200, media.ts(sec), "video/mp4")
        self.send(404, {"error": "not found"})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
