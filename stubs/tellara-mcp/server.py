#!/usr/bin/env python3
"""Stand-in for the Tellara MCP endpoint that refresh-tellara reads records from.

Listens on 127.0.0.1 only and speaks MCP over streamable HTTP (JSON-RPC 2.0 replies as JSON):
initialize (hands out a session id), notifications/initialized, and tools/call get_record {slug},
which answers the text of <records>/<slug>.md. A slug with no file is a tool error.

    python3 stubs/tellara-mcp/server.py [records dir] [port]   # prints MXH_TELLARA_MCP_URL=...
"""
import json, os, re, sys, uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

RECORDS = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "records")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        msg = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        method, rid = msg.get("method"), msg.get("id")
        if rid is None:
            self.send_response(202)
            self.end_headers()
            return
        if method == "initialize":
            return self.reply(rid, {"protocolVersion": msg["params"].get("protocolVersion", "2025-06-18"),
                                    "capabilities": {"tools": {}}, "serverInfo": {"name": "tellara-stand-in", "version": "1"}},
                              session=str(uuid.uuid4()))
        if self.headers.get("Mcp-Session-Id") is None:
            return self.reply(rid, error={"code": -32600, "message": "no session: call initialize first"})
        if method != "tools/call" or msg["params"].get("name") != "get_record":
            return self.reply(rid, error={"code": -32601, "message": f"unknown method {method}"})
        slug = msg["params"].get("arguments", {}).get("slug", "")
        path = os.path.join(RECORDS, slug + ".md")
        if not re.fullmatch(r"[a-z0-9-]+", slug) or not os.path.isfile(path):
            return self.reply(rid, {"isError": True, "content": [{"type": "text", "text": f"no record {slug}"}]})
        with open(path, encoding="utf-8") as f:
            self.reply(rid, {"content": [{"type": "text", "text": f.read()}]})

    def reply(self, rid, result=None, error=None, session=None):
        doc = {"jsonrpc": "2.0", "id": rid}
        doc["error" if error else "result"] = error or result
        data = json.dumps(doc).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        if session:
            self.send_header("Mcp-Session-Id", session)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print(f"MXH_TELLARA_MCP_URL=http://127.0.0.1:{server.server_address[1]}/mcp", flush=True)
    server.serve_forever()
