#!/usr/bin/env python3
"""Stand-in for the maker's download server (not reachable here).

    server.py CERT KEY [ADDRESS]

Serves this folder's melvavo/version.json over HTTPS on port 443 of ADDRESS (default all), as
https://downloads.updates.example/melvavo/, together with an installer of a few MB for each file
that version.json names, made at start. The body is sent at about 1 MB/s so the download's
progress can be seen. stubs/lab.sh starts it with a certificate made for the name.
"""
import json
import os
import shutil
import signal
import ssl
import sys
import tempfile
import time
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

INSTALLER_SIZE = 4 * 1024 * 1024


class Handler(SimpleHTTPRequestHandler):
    def copyfile(self, source, outputfile):
        while chunk := source.read(32 * 1024):
            outputfile.write(chunk)
            time.sleep(0.03)


def main():
    if len(sys.argv) < 3:
        sys.exit(__doc__)
    cert, key = sys.argv[1:3]
    address = sys.argv[3] if len(sys.argv) > 3 else ""
    root = tempfile.mkdtemp(prefix="melvavo-updates-")
    folder = os.path.join(root, "melvavo")
    os.makedirs(folder)
    shutil.copy(os.path.join(os.path.dirname(os.path.abspath(__file__)), "melvavo", "version.json"), folder)
    with open(os.path.join(folder, "version.json")) as versions:
        for entry in json.load(versions)["versionen"]:
            with open(os.path.join(folder, entry["name"]), "wb") as installer:
                installer.write(os.urandom(INSTALLER_SIZE))
    server = ThreadingHTTPServer((address, 443), partial(Handler, directory=root))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(f"update server on {address or '*'}:443 serving {folder}", flush=True)
    try:
        server.serve_forever()
    finally:
        shutil.rmtree(root)


if __name__ == "__main__":
    main()
