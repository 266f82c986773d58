#!/usr/bin/env python3
"""Stand-in for the Telrizo SDK's backend API, which can't be had here.

Serves what the SDK calls (AuthManager, NetworkClient) on localhost:
  POST /api/v1/auth/token   issues a random token for a client_id
  POST /api/v1/events       keeps and prints each event of a batch (needs a token or X-Client-ID)
  POST /api/v1/errors       keeps and prints an error report (same rule)
  GET  /api/v1/config       answers a project's settings from stubs/config.json
  POST /api/v1/dom-config   keeps and prints a view structure, answers its project's settings
Usage: python3 stubs/collector.py [port]   (default 8787)
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CONFIG_PATH = os.path.join(os.path.dirname(os.path.abspath(__file__)), "config.json")
TOKEN_LIFETIME_SECONDS = 3600

tokens = {}        # issued token -> client id
received = []      # every event, error and view structure kept, in arrival order


def load_settings(project_key):
    with open(CONFIG_PATH, encoding="utf-8") as f:
        return json.load(f).get(project_key)


class Collector(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None
        return body if isinstance(body, dict) else None

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer ") and auth[len("Bearer "):] in tokens:
            return True
        return bool(self.headers.get("X-Client-ID", "").strip())

    def keep(self, project_key, kind, name, user_id, session_id, properties):
        received.append({"project_key": project_key, "kind": kind, "name": name, "user_id": user_id,
                         "session_id": session_id, "properties": properties})
        print(f"[{project_key}] {kind} {name} user={user_id} session={session_id} "
              f"properties={json.dumps(properties, sort_keys=True)}", flush=True)

    def answer_settings(self, project_key):
        settings = load_settings(project_key)
        if settings is None:
            self.answer(404, {"error": f"unknown project {project_key}"})
        else:
            self.answer(200, settings)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/api/v1/config":
            return self.answer(404, {"error": "not found"})
        self.answer_settings(parse_qs(url.query).get("project_key", [""])[0])

    def do_POST(self):
        path = urlparse(self.path).path
        if path not in ("/api/v1/auth/token", "/api/v1/events", "/api/v1/errors", "/api/v1/dom-config"):
            return self.answer(404, {"error": "not found"})
        body = self.read_json()
        if body is None:
            return self.answer(400, {"error": "body must be a JSON object"})

        if path == "/api/v1/auth/token":
            client_id = body.get("client_id")
            if not isinstance(client_id, str) or not client_id.strip():
                return self.answer(400, {"error": "client_id is required"})
            token = secrets.token_hex(24)
            tokens[token] = client_id
            return self.answer(200, {"access_token": token, "expires_in": TOKEN_LIFETIME_SECONDS,
                                     "token_type": "Bearer"})

        if path == "/api/v1/dom-config":
            project_key = body.get("project_key")
            self.keep(project_key, "view-structure", body.get("platform"), None, None, body)
            return self.answer_settings(project_key)

        if not self.authorized():
            return self.answer(401, {"error": "a token or X-Client-ID is required"})
        project_key = body.get("project_key")
        if path == "/api/v1/events":
            events = body.get("events") or []
            for event in events:
                self.keep(project_key, "event", event.get("event"), event.get("userId"),
                          event.get("sessionId"), event.get("properties"))
            return self.answer(200, {"accepted": len(events)})
        self.keep(project_key, "error", body.get("error_type"), body.get("userId"), body.get("sessionId"),
                  {k: body.get(k) for k in ("message", "severity", "is_crash", "properties")})
        self.answer(200, {"accepted": 1})

    def log_message(self, format, *args):
        pass  # one line per kept item is printed instead of the access log


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    server = ThreadingHTTPServer(("localhost", port), Collector)
    print(f"collector listening on http://localhost:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
