#!/usr/bin/env python3
"""Stands in for Odysee's public API (the LBRY JSON-RPC proxy) and its stream server:
  POST /api/v1/proxy  {"method": "claim_search", "params": {"channel": "@Name[:claim id start]", "stream_types": [...],
                       "order_by": ["release_time" | "^release_time"], "page": n, "page_size": n}}
                      the channel's stream claims of those types, newest first (^: oldest first), paged, with total_pages
  POST /api/v1/proxy  {"method": "get", "params": {"uri": "lbry://name#claim_id"}}   the claim's streaming_url
  /api/v4/streams/free/<name>/<claim_id>/<hash>      that stream: an MPEG-TS of the claim's length (stubs/media)
Data: stubs/data/odysee.json. Run: python3 stubs/odysee.py PORT (binds 127.0.0.1)."""
import json
import math
import os
import sys

import media
from http.server import ThreadingHTTPServer
from urllib.parse import urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "odysee.json")))


def claim(c):
    ch = DATA["channels"][c["channel"]]
    return {"name": c["name"], "claim_id": c["claim_id"], "value_type": "stream",
            "permanent_url": "lbry://%s#%s" % (c["name"], c["claim_id"]),
            "value": {"title": c["title"], "stream_type": c["stream_type"], "release_time": str(c["release_time"]),
                      "video": {"duration": c["duration"]} if c["stream_type"] == "video" else None},
            "signing_channel": {"name": c["channel"], "claim_id": ch["claim_id"], "value": {"title": ch["title"]}}}


def claim_search(p):
    name, _, cid = p.get("channel", "").partition(":")
    if name not in DATA["channels"] or not DATA["channels"][name]["claim_id"].startswith(cid):
        return {"items": [], "page": 1, "page_size": p.get("page_size", 20), "total_items": 0, "total_pages": 0}
    cs = [c for c in DATA["claims"] if c["channel"] == name and c["stream_type"] in p.get("stream_types", [c["stream_type"]])]
    order = (p.get("order_by") or ["release_time"])[0]
    cs.sort(key=lambda c: c[order.lstrip("^")], reverse=not order.startswith("^"))
    page, size = p.get("page", 1), p.get("page_size", 20)
    return {"items": [claim(c) for c in cs[(page - 1) * size:page * size]], "page": page, "page_size": size,
            "total_items": len(cs), "total_pages": math.ceil(len(cs) / size)}


class Handler(media.Handler):
    def do_POST(self):
        if urlparse(self.path).path != "/api/v1/proxy":
            return self.send(404, {"error": "not found"})
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        p, out = req.get("params", {}), {"jsonrpc": "2.0", "id": req.get("id")}
        if req.get("method") == "claim_search":
            out["result"] = claim_search(p)
        elif req.get("method") == "get":
            name, _, cid = p.get("uri", "").removeprefix("lbry://").partition("#")
            c = next((c for c in DATA["claims"] if c["name"] == name and c["claim_id"].startswith(cid)), None)
            if c:
                out["result"] = {"streaming_url": "http://%s/api/v4/streams/free/%s/%s/%s" % (
                    self.headers["Host"], c["name"], c["claim_id"], c["claim_id"][-6:])}
            else:
                out["error"] = {"code": -32500, "message": "Could not resolve %s" % p.get("uri")}
        else:
            out["error"] = {"code": -32601, "message": "Method not found"}
        self.send(200, out)

    def do_GET(self):
        p = [s for s in urlparse(self.path).path.split("/") if s]
        c = next((c for c in DATA["claims"] if p[:4] == ["api", "v4", "streams", "free"] and len(p) == 7
                  and [c["name"], c["claim_id"], c["claim_id"][-6:]] == p[4:]), None)
        if c is None or c["stream_type"] == "image":
            return self.send(404, {"error": "not found"})
        self.send(200, media.ts(c["duration"]), "video/mp2t")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
