"""Stand-in for the social back end (a hosted data-collection REST API: presence, chat rooms,
parties, shared lineups, remote control between devices). It keeps the items in memory:
POST /items/save saves an item by its id, POST /items adds one under a new id, POST /items/query
lists a collection's items whose data equals the filter (room, kind, ...), newest last.
Usage: python3 stubs/social.py PORT"""
import json
import sys
import threading
import uuid
from datetime import datetime, timezone
from http.server import ThreadingHTTPServer

import media

lock = threading.Lock()
store = {}  # collection -> {id: item}
seq = [0]


def now():
    return {"$date": datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"}


def put(coll, item_id, data):
    with lock:
        items = store.setdefault(coll, {})
        old = items.get(item_id)
        seq[0] += 1
        data = dict(data)
        data["_id"] = item_id
        data["_createdDate"] = old["data"]["_createdDate"] if old else now()
        data["_updatedDate"] = now()
        item = {"id": item_id, "dataCollectionId": coll, "data": data, "seq": old["seq"] if old else seq[0]}
        items[item_id] = item
        return {"id": item_id, "dataCollectionId": coll, "data": data}


def query(coll, q):
    flt = q.get("filter") or {}
    limit = int((q.get("paging") or {}).get("limit", 50))
    with lock:
        items = sorted(store.get(coll, {}).values(), key=lambda i: i["seq"])
    hits = [{"id": i["id"], "dataCollectionId": coll, "data": i["data"]} for i in items
            if all(i["data"].get(k) == v for k, v in flt.items())]
    return hits[-limit:] if limit > 0 else hits


class H(media.Handler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            coll = body.get("dataCollectionId") or ""
            path = self.path.split("?")[0].rstrip("/")
            if not coll:
                return self.send(400, {"message": "dataCollectionId is required"})
            if path.endswith("/items/save"):
                item = body.get("dataItem") or {}
                item_id = item.get("id") or (item.get("data") or {}).get("_id") or uuid.uuid4().hex
                return self.send(200, {"dataItem": put(coll, item_id, item.get("data") or {})})
            if path.endswith("/items"):
                item = body.get("dataItem") or {}
                return self.send(200, {"dataItem": put(coll, uuid.uuid4().hex, item.get("data") or {})})
            if path.endswith("/items/query"):
                hits = query(coll, body.get("query") or {})
                return self.send(200, {"dataItems": hits, "pagingMetadata": {"count": len(hits)}})
            self.send(404, {"message": "no such call"})
        except (ValueError, AttributeError) as e:
            self.send(400, {"message": str(e)})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), H).serve_forever()
