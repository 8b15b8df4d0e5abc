#!/usr/bin/env python3
"""Stand-in for the app's download server (stubs/), for runs and tests on this machine.

Serves the release list at /downloads/alvora/api/releases.php and every .apk file of one folder
under /downloads/alvora/. The list is built anew for each request from the files really served:
size and SHA-256 of each file, package name, version code, version name and minimum SDK read
with Debian's aapt, and the signing certificate's SHA-256 read with apksigner.

    python3 stubs/download_server.py --root FOLDER [--port 80] [--delay SECONDS]

--delay waits that long after each 32 KiB of an APK, to act as a slow link.
"""
import argparse
import hashlib
import json
import os
import re
import subprocess
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BASE = "/downloads/alvora/"


def run(*command):
    return subprocess.run(command, capture_output=True, text=True, check=True).stdout


def describe(path, order):
    badging = run("aapt", "dump", "badging", path)
    package = re.search(r"package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'", badging)
    label = re.search(r"application-label:'([^']*)'", badging)
    sdk = re.search(r"sdkVersion:'(\d+)'", badging)
    signer = re.search(r"Signer #1 certificate SHA-256 digest: ([0-9a-f]{64})",
                       run("apksigner", "verify", "--print-certs", path))
    with open(path, "rb") as apk:
        data = apk.read()
    name = os.path.basename(path)
    return {
        "id": name[:-len(".apk")],
        "display_name": label.group(1) if label else package.group(1),
        "sort_order": order,
        "package_name": package.group(1),
        "version_code": int(package.group(2)),
        "version_name": package.group(3),
        "min_sdk": int(sdk.group(1)) if sdk else 1,
        "size_bytes": len(data),
        "sha256": hashlib.sha256(data).hexdigest(),
        "signing_cert_sha256": signer.group(1) if signer else "",
        "download_url": name,
    }


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        root, path = self.server.root, self.path.split("?")[0]
        if path == BASE + "api/releases.php":
            names = sorted(n for n in os.listdir(root) if n.endswith(".apk"))
            apps = [describe(os.path.join(root, n), i) for i, n in enumerate(names)]
            body = json.dumps({"generated_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
                               "apps": apps}, ensure_ascii=False).encode()
            self.reply(200, "application/json", body)
            return
        name = path[len(BASE):] if path.startswith(BASE) else ""
        file = os.path.join(root, name)
        if "/" in name or not name.endswith(".apk") or not os.path.isfile(file):
            self.reply(404, "text/plain", b"not found")
            return
        with open(file, "rb") as apk:
            data = apk.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        try:
            for start in range(0, len(data), 32768):
                self.wfile.write(data[start:start + 32768])
                self.wfile.flush()
                time.sleep(self.server.delay)
        except (BrokenPipeError, ConnectionResetError):
            pass  # the app cancelled the download

    def reply(self, status, kind, body):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description="Stand-in download server")
    parser.add_argument("--root", required=True, help="folder whose .apk files are served")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--delay", type=float, default=0.0, help="seconds to wait after each 32 KiB")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.root, server.delay = args.root, args.delay
    print(f"serving {args.root} at http://{args.host}:{args.port}{BASE}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
