#!/usr/bin/env python3
"""Stand-in for Velobox and Smartcube devices (the hardware is not rebuilt here).

Each device is given as IP,STATION,FIRMWARE,KIND[,demo][,nohttp], for example
    devices.py 10.238.0.11,7,3.4.0,Velobox,demo 10.238.0.12,8,3.2.0,Smartcube 10.238.0.13,9,3.4.0,Velobox,nohttp
The IPs must be addresses of this host. All devices
- answer SSDP M-SEARCH for urn:velometrik:device:velobox:1 with the headers melvavo reads,
- answer the UDP/JSON discovery request on port 45892,
- serve HTTP on port 80 of their IP (not with nohttp): a page with a download, an image and an
  upload field, and /demo/ only with demo.
Run it only inside an isolated network namespace: it answers multicast and broadcast.
"""
import json
import socket
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SSDP_GROUP, SSDP_PORT, UDP_PORT = "239.255.255.250", 1900, 45892
SEARCH_TARGET = "urn:velometrik:device:velobox:1"


class Device:
    def __init__(self, spec):
        parts = spec.split(",")
        self.ip, self.station, self.firmware, self.kind = parts[:4]
        self.demo = "demo" in parts[4:]
        self.http = "nohttp" not in parts[4:]
        self.hostname = f"{self.kind.lower()}-{self.station}"
        self.title = f"{self.kind}{self.station}"

    def ssdp_reply(self):
        return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\n"
                f"LOCATION: http://{self.ip}/\r\nST: {SEARCH_TARGET}\r\n"
                f"USN: uuid:{self.hostname}::{SEARCH_TARGET}\r\nX-STATION-ID: {self.station}\r\n"
                f"X-APP-VERSION: {self.firmware}\r\nX-HOSTNAME: {self.hostname}\r\n"
                f"X-DEVICE-KIND: {self.kind}\r\n\r\n").encode()

    def json_reply(self):
        return json.dumps({"type": "velobox-discovery-response", "deviceType": self.kind,
                           "title": self.title, "ip": self.ip, "hostname": self.hostname,
                           "serialNumber": f"SN-{self.station}", "firmwareVersion": self.firmware,
                           "webUrl": f"http://{self.ip}/"}).encode()


def answer(devices, reply, sender):
    for device in devices:
        with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as out:
            out.bind((device.ip, 0))
            out.sendto(reply(device), sender)


def ssdp_loop(devices):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("", SSDP_PORT))
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                    socket.inet_aton(SSDP_GROUP) + socket.inet_aton(devices[0].ip))
    while True:
        data, sender = sock.recvfrom(8192)
        text = data.decode("utf-8", "replace")
        if text.startswith("M-SEARCH") and (SEARCH_TARGET in text or "ssdp:all" in text):
            answer(devices, Device.ssdp_reply, sender)


def udp_loop(devices):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("", UDP_PORT))
    while True:
        data, sender = sock.recvfrom(4096)
        try:
            request = json.loads(data)
        except ValueError:
            continue
        if request.get("type") == "velobox-discovery-request":
            answer(devices, Device.json_reply, sender)


def png(width, height):
    rows = b"".join(b"\x00" + b"".join(bytes((40 + x, 140, 60 + y)) for x in range(width))
                    for y in range(height))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


IMAGE = png(160, 120)


def handler_for(device):
    class Handler(BaseHTTPRequestHandler):
        def page(self):
            if self.path in ("/", "/index.html"):
                body = (f"<!doctype html><html><head><meta charset='utf-8'><title>{device.title}</title></head>"
                        f"<body><h1>{device.title}</h1><p>{device.kind}, station {device.station}, "
                        f"firmware {device.firmware}, IP {device.ip}</p>"
                        "<p><a href='/files/measurement.csv'>Download measurement</a></p>"
                        "<p><img src='/image.png' alt='Measurement image' width='160' height='120'></p>"
                        "<form method='post' action='/upload' enctype='multipart/form-data'>"
                        "<input type='file' name='file'> <button>Upload</button></form></body></html>")
                return 200, "text/html; charset=utf-8", body.encode(), {}
            if self.path == "/files/measurement.csv":
                body = "".join(f"{i},{i * 3 % 17}\n" for i in range(20000)).encode()
                return 200, "text/csv", body, {"Content-Disposition": "attachment; filename=measurement.csv"}
            if self.path == "/image.png":
                return 200, "image/png", IMAGE, {}
            if self.path == "/demo/" and device.demo:
                return 200, "text/html; charset=utf-8", f"<h1>{device.title} demo</h1>".encode(), {}
            return 404, "text/plain", b"not found", {}

        def send(self, with_body):
            status, kind, body, headers = self.page()
            self.send_response(status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            for name, value in headers.items():
                self.send_header(name, value)
            self.end_headers()
            if with_body:
                self.wfile.write(body)

        def do_GET(self):
            self.send(True)

        def do_HEAD(self):
            self.send(False)

        def do_POST(self):
            received = len(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            body = f"<p>{received} bytes received by {device.title}</p><a href='/'>back</a>".encode()
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    return Handler


def main():
    devices = [Device(spec) for spec in sys.argv[1:]]
    if not devices:
        sys.exit(__doc__)
    for device in devices:
        if device.http:
            server = ThreadingHTTPServer((device.ip, 80), handler_for(device))
            threading.Thread(target=server.serve_forever, daemon=True).start()
        print(f"device {device.title} at {device.ip}, firmware {device.firmware}"
              f"{', demo' if device.demo else ''}{'' if device.http else ', no HTTP'}", flush=True)
    threading.Thread(target=udp_loop, args=(devices,), daemon=True).start()
    ssdp_loop(devices)


if __name__ == "__main__":
    main()
