"""Stand-in for the movie search API that TrailerFinder asks for trailers (GET /search?term=...
&media=movie&entity=movie&limit=N, answering {"resultCount", "results": [{"trackName",
"releaseDate", "previewUrl", ...}]}). Films come from stubs/data/trailers.json; a film matches
when every word of the term is in its title.
Usage: python3 stubs/trailers.py PORT"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "trailers.json")) as f:
    FILMS = json.load(f)


def words(s):
    return re.findall(r"[a-z0-9]+", s.lower())


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        u = urlparse(self.path)
        if u.path != "/search":
            self.send_error(404)
            return
        q = parse_qs(u.query)
        term = words(q.get("term", [""])[0])
        limit = int(q.get("limit", ["50"])[0])
        hits = [f for f in FILMS if term and all(w in words(f["title"]) for w in term)][:limit]
        body = json.dumps({"resultCount": len(hits), "results": [{
            "wrapperType": "track", "kind": "feature-movie", "trackName": f["title"],
            "releaseDate": "%s-01-01T08:00:00Z" % f["year"], "primaryGenreName": f.get("genre", ""),
            "previewUrl": f["trailer"]} for f in hits]}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
