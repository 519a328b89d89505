"""Stand-in for the TVmaze show lookup that Meta asks for programme art and cast
(GET /singlesearch/shows?q=TITLE[&embed=cast], answering one show object
{"id", "name", "premiered", "genres", "image": {"medium", "original"}, "summary", "url",
"_embedded": {"cast": [{"person": {"name"}}]}} or 404 when nothing matches).
Shows come from stubs/data/tvmaze.json; the show whose name shares the most words with the
query wins (an exact name first), as long as it shares at least one.
Usage: python3 stubs/tvmaze.py PORT"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "tvmaze.json")) as f:
    SHOWS = json.load(f)


def words(s):
    return re.findall(r"[a-z0-9]+", s.lower())


def best(q):
    qw = words(q)
    if not qw:
        return None
    exact = [s for s in SHOWS if words(s["name"]) == qw]
    if exact:
        return exact[0]
    scored = [(len(set(qw) & set(words(s["name"]))), s) for s in SHOWS]
    scored = [x for x in scored if x[0] > 0]
    return max(scored, key=lambda x: x[0])[1] if scored else None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        if u.path != "/singlesearch/shows":
            self.send_error(404)
            return
        q = parse_qs(u.query)
        show = best(q.get("q", [""])[0])
        if show is None:
            self.send_error(404)
            return
        out = {k: v for k, v in show.items() if k != "cast"}
        if "cast" in q.get("embed", []):
            out["_embedded"] = {"cast": [{"person": {"name": n}} for n in show.get("cast", [])]}
        body = json.dumps(out).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
