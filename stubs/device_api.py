#!/usr/bin/env python3
"""Stand-in for the device API server, for running the TV app on this machine.

It keeps devices, pair codes, parents' claims, rules, family plans, messages and published
versions in memory, and answers the calls that the TV app makes (RemoteClient), plus the calls
that a parent's phone and the app's publisher would make, so that every answer comes from state.
Python 3 standard library only. Usage: python3 stubs/device_api.py [port]  (default 8787)
"""
import json
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

lock = threading.Lock()
devices = {}    # device_id -> device state
tokens = {}     # device_token -> device_id
codes = {}      # pair code -> device_id
versions = []   # published versions, oldest first
files = {}      # download path -> bytes


def new_code(device_id):
    while True:
        code = "%08d" % secrets.randbelow(10 ** 8)
        if code not in codes:
            codes[code] = device_id
            return code


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body=None, raw=None):
        data = raw if raw is not None else json.dumps(body if body is not None else {}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream" if raw is not None
                         else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json_body(self):
        data = self.body()
        return json.loads(data) if data else {}

    def device(self):
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        return devices.get(tokens.get(token))

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        parts = url.path.strip("/").split("/")
        with lock:
            if url.path == "/v1/device/messages":
                dev = self.device()
                if dev is None:
                    return self.send(401, {"error": "unknown device"})
                return self.send(200, {"messages": list(reversed(dev["messages"]))})
            if url.path == "/v1/app/version":
                code = int(query.get("version_code", ["0"])[0])
                if not versions:
                    return self.send(200, {"latest_version_name": "", "force_update": False,
                                           "download_url": ""})
                latest = versions[-1]
                return self.send(200, {"latest_version_name": latest["version_name"],
                                       "force_update": code < latest["min_version_code"],
                                       "download_url": latest["download_url"]})
            if url.path in files:
                return self.send(200, raw=files[url.path])
            if parts[:3] == ["v1", "parent", "devices"] and len(parts) == 4:
                dev = devices.get(parts[3])
                if dev is None:
                    return self.send(404, {"error": "unknown device"})
                return self.send(200, {k: dev[k] for k in
                                       ("device_id", "name", "parents", "status", "rules", "family")})
        self.send(404, {"error": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        parts = url.path.strip("/").split("/")
        with lock:
            if url.path == "/v1/pair/start":
                req = self.json_body()
                device_id = "tv-" + secrets.token_hex(4)
                token = secrets.token_hex(16)
                devices[device_id] = {"device_id": device_id, "token": token,
                                      "name": req.get("name", ""), "platform": req.get("platform", ""),
                                      "parents": [], "status": None, "rules": None, "family": None,
                                      "messages": []}
                tokens[token] = device_id
                return self.send(200, {"device_id": device_id, "device_token": token,
                                       "pair_code": new_code(device_id)})
            if url.path.startswith("/v1/device/"):
                dev = self.device()
                if dev is None:
                    return self.send(401, {"error": "unknown device"})
                if url.path == "/v1/device/heartbeat":
                    dev["status"] = self.json_body()
                    res = {"claimed": bool(dev["parents"]), "parent_count": len(dev["parents"])}
                    if dev["rules"]:
                        res["rules"] = dev["rules"]
                    if dev["family"]:
                        res["family"] = dev["family"]
                    return self.send(200, res)
                if url.path == "/v1/device/pair-code":
                    return self.send(200, {"pair_code": new_code(dev["device_id"])})
                if url.path == "/v1/device/unbind":
                    del devices[dev["device_id"]]
                    del tokens[dev["token"]]
                    for code in [c for c, d in codes.items() if d == dev["device_id"]]:
                        del codes[code]
                    return self.send(200, {"ok": True})
            if url.path == "/v1/parent/claim":
                req = self.json_body()
                dev = devices.get(codes.pop(str(req.get("pair_code", "")), None))
                if dev is None:
                    return self.send(404, {"error": "unknown pair code"})
                dev["parents"].append(req.get("parent") or "parent-%d" % (len(dev["parents"]) + 1))
                return self.send(200, {"device_id": dev["device_id"], "parent_count": len(dev["parents"])})
            if parts[:3] == ["v1", "parent", "devices"] and len(parts) == 5:
                dev = devices.get(parts[3])
                if dev is None:
                    return self.send(404, {"error": "unknown device"})
                req = self.json_body()
                if parts[4] == "rules":
                    version = (dev["rules"] or {"version": 0})["version"] + 1
                    dev["rules"] = {"version": version, "config": req.get("config", {})}
                    return self.send(200, dev["rules"])
                if parts[4] == "family":
                    dev["family"] = req or None
                    return self.send(200, {"family": dev["family"]})
                if parts[4] == "messages":
                    message = {"id": "m%d" % (len(dev["messages"]) + 1), "sender": "parent",
                               "kind": req.get("kind", "text"), "text": req.get("text", "")}
                    dev["messages"].append(message)
                    return self.send(200, message)
            if url.path == "/v1/publisher/versions":
                code = int(query["version_code"][0])
                path = "/downloads/%d.apk" % code
                files[path] = self.body()
                versions.append({"version_name": query["version_name"][0], "version_code": code,
                                 "min_version_code": int(query["min_version_code"][0]),
                                 "download_url": path})
                return self.send(200, versions[-1])
        self.send(404, {"error": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print("device API stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
