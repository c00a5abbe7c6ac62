#!/usr/bin/env python3
"""Stand-in for SeaFight's statistics server (stats.example), which cannot be had here.

An HTTP server on 127.0.0.1 that answers GET /seafight/os with 200 and appends each m= value it
gets, as it came, to a file, one a line. It reads nothing inside. The app reaches it through the
JVM's proxy settings (see pom.xml), so each request line carries the whole URL.

    stats_server.py PORT FILE
"""
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != "/seafight/os":
            self.send_error(404)
            return
        with open(sys.argv[2], "a") as records:
            for key, value in urllib.parse.parse_qsl(url.query):
                if key == "m":
                    records.write(value + "\n")
        self.send_response(200)
        self.send_header("Content-Length", "2")
        self.end_headers()
        self.wfile.write(b"ok")

    def log_message(self, format, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
