#!/usr/bin/env python3
"""Stand-in for the OpenRouter chat-completions API that gen.llm-text calls through OpenRouterClient.

Listens on 127.0.0.1 only. POST <base>/chat/completions with a bearer key and
{model, messages:[system, user]} answers a JSON array of strings built from the user prompt: as many
values as it asks for, named after the attribute and its context, cut to the length it allows.

    python3 stubs/openrouter/server.py [port]      # prints OPENROUTER_BASE_URL=http://127.0.0.1:<port>/api/v1
"""
import json, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

VERBS = ["Inspect", "Replace", "Service", "Repair", "Calibrate", "Clean", "Lubricate", "Test"]


def values(prompt):
    n = int((re.search(r"exactly (\d+)", prompt) or [0, 1])[1])
    limit = int((re.search(r"Max (\d+) characters", prompt) or [0, 60])[1])
    context = (re.search(r"Context: (.*?)\.?$", prompt.strip()) or [0, "general maintenance"])[1]
    return [f"{VERBS[i % len(VERBS)]} {context} {i + 1}"[:limit].strip() for i in range(n)]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if not self.path.endswith("/chat/completions"):
            return self.reply(404, {"error": {"message": "no route " + self.path}})
        if not self.headers.get("Authorization", "").startswith("Bearer ") or len(self.headers["Authorization"]) <= 7:
            return self.reply(401, {"error": {"message": "missing bearer key"}})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        user = next((m["content"] for m in body.get("messages", []) if m.get("role") == "user"), "")
        content = json.dumps(values(user))
        self.reply(200, {"model": body.get("model"), "choices": [{"message": {"role": "assistant", "content": content}}]})

    def reply(self, status, doc):
        data = json.dumps(doc).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(f"OPENROUTER_BASE_URL=http://127.0.0.1:{server.server_address[1]}/api/v1", flush=True)
    server.serve_forever()
