#!/usr/bin/env python3
"""Stand-in for the coupon site https://coupon-site.example. Serves while the command after its
name runs and exits with its status; without one, until stopped."""
import base64, json, os, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SESSION = "session=" + os.environ.get("COUPON_SITE_SESSION", "kycs-session")
KEY, CERT, TRUST = "target/stub/key.pem", "target/stub/cert.pem", "target/stub/trust.p12"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if SESSION not in [c.strip() for c in self.headers.get("Cookie", "").split(";")]:
            return self.answer(401, {})
        share = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        titles = [line.strip() for line in share["text"].splitlines() if line.strip()]
        for file in share["files"]:
            kind = file["mime_type"]
            if not (kind.startswith("image/") or kind == "application/pdf"):
                return self.answer(415, {"error": "unsupported file type: " + kind})
            base64.b64decode(file["data"], validate=True)
            titles.append(file["filename"])
        self.answer(200, {"coupons_created": len(titles), "titles": titles})

    def answer(self, status, body):
        self.send_response(status)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())


if not os.path.exists(TRUST):
    os.makedirs("target/stub", exist_ok=True)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", KEY, "-out", CERT,
                    "-subj", "/CN=coupon-site.example", "-addext", "subjectAltName=DNS:coupon-site.example"], check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-file", CERT, "-keystore", TRUST, "-storepass", "kycs-stub"], check=True)
server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(CERT, KEY)
server.socket = context.wrap_socket(server.socket, server_side=True)
if len(sys.argv) < 2:
    server.serve_forever()
threading.Thread(target=server.serve_forever, daemon=True).start()
sys.exit(subprocess.run(sys.argv[1:]).returncode)
