#!/usr/bin/env python3
"""Stand-in for the app's update server, which can't be had here; not the real server.

python3 stubs/update_server.py APK VERSION_CODE VERSION_NAME [PORT]

Binds to 127.0.0.1 (port 8080 unless given). GET /api/latest?pkg=... answers JSON
{versionCode, versionName, apk, size}: size measured from the APK file, apk this server's own URL
for the file, which GET /app.apk serves.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

apk, version_code, version_name = sys.argv[1], int(sys.argv[2]), sys.argv[3]
port = int(sys.argv[4]) if len(sys.argv) > 4 else 8080


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/api/latest":
            body = json.dumps({
                "versionCode": version_code,
                "versionName": version_name,
                "apk": "http://127.0.0.1:%d/app.apk" % port,
                "size": os.path.getsize(apk),
            }).encode()
            kind = "application/json"
        elif path == "/app.apk":
            with open(apk, "rb") as f:
                body = f.read()
            kind = "application/vnd.android.package-archive"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", port), Handler).serve_forever()
