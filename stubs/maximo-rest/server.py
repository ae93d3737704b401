#!/usr/bin/env python3
"""Stand-in for a customer's Maximo REST API, for mxh collect --url (and its capture script).

Listens on 127.0.0.1 only. Holds the same rows as the database stand-in: it loads
stubs/maximo-db/maximo.sql into SQLite. Answers GET <base>/api/os/<structure> (and /oslc/os/) with
lean JSON pages (oslc.pageSize, pageno, responseInfo.nextPage), every column of the root table and
each child table as an array under its lower-case name. A request without the apikey given at the
start is refused with 401. The structures it serves are the ones the customer has after running
mxh-structures-create.py (both plans) plus the two Maximo ships (MXSCRIPT, MXDOMAIN).

    python3 stubs/maximo-rest/server.py <apikey> [port]   # prints the base URL
"""
import json, os, sqlite3, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

APIKEY = sys.argv[1] if len(sys.argv) > 1 else "stand-in-key"
db = sqlite3.connect(":memory:", check_same_thread=False)
db.row_factory = sqlite3.Row
with open(os.path.join(os.path.dirname(__file__), "..", "maximo-db", "maximo.sql"), encoding="utf-8") as f:
    db.executescript(f.read())
TABLES = [r[0].upper() for r in db.execute("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY rowid")]

# (parent, child) -> the column the child shares with its parent; any other child is reached by 1=1.
KEYS = {("MAXOBJECT", "MAXATTRIBUTE"): ("objectname", "objectname"), ("MAXOBJECT", "MAXRELATIONSHIP"): ("objectname", "parent"),
        ("MAXDOMAIN", "SYNONYMDOMAIN"): ("domainid", "domainid"), ("MAXDOMAIN", "ALNDOMAIN"): ("domainid", "domainid"),
        ("AUTOSCRIPT", "SCRIPTLAUNCHPOINT"): ("autoscript", "autoscript"), ("AUTOSCRIPT", "LAUNCHPOINTVARS"): ("autoscript", "autoscript"),
        ("MAXGROUP", "APPLICATIONAUTH"): ("groupname", "groupname"), ("MAXGROUP", "SECURITYRESTRICT"): ("groupname", "groupname"),
        ("MAXGROUP", "GROUPUSER"): ("groupname", "groupname")}
FEW = {"MXH_DICTIONARY": ("MAXOBJECT", ["MAXATTRIBUTE", "MAXRELATIONSHIP"]), "MXH_DOMAINS": ("MAXDOMAIN", ["SYNONYMDOMAIN", "ALNDOMAIN"]),
       "MXH_SCRIPTS": ("AUTOSCRIPT", ["SCRIPTLAUNCHPOINT", "LAUNCHPOINTVARS"]),
       "MXH_SECURITY": ("MAXGROUP", ["APPLICATIONAUTH", "SECURITYRESTRICT", "GROUPUSER"])}
taken = {t for root, kids in FEW.values() for t in [root] + kids}
STRUCTURES = dict(FEW, MXH_CONFIGURATION=("MAXVARS", [t for t in TABLES if t not in taken and t != "MAXVARS"]),
                  MXH_META=("MAXVARS", [t for t in TABLES if t != "MAXVARS"]),
                  MXSCRIPT=FEW["MXH_SCRIPTS"], MXDOMAIN=FEW["MXH_DOMAINS"])


def rows(table, where=None, args=()):
    sql = f"SELECT * FROM {table.lower()}" + (f" WHERE {where} = ?" if where else "") + " ORDER BY rowid"
    return [{k: r[k] for k in r.keys() if r[k] is not None} for r in db.execute(sql, args)]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        if self.headers.get("apikey") != APIKEY:
            return self.reply(401, {"Error": {"message": "BMXAA7901E - You cannot log in at this time.", "statusCode": "401"}})
        if len(parts) < 3 or parts[-2] != "os" or parts[-1].upper() not in STRUCTURES:
            return self.reply(404, {"Error": {"message": f"no object structure {parts[-1] if parts else ''}", "statusCode": "404"}})
        name = parts[-1].upper()
        root, children = STRUCTURES[name]
        q = parse_qs(url.query)
        size, page = int(q.get("oslc.pageSize", ["100"])[0]), int(q.get("pageno", ["1"])[0])
        every = rows(root)
        members = []
        for m in every[(page - 1) * size: page * size]:
            for child in children:
                key = KEYS.get((root, child))
                m[child.lower()] = rows(child, key[1], (m.get(key[0]),)) if key else rows(child)
            members.append(m)
        info = {"pagenum": page, "totalCount": len(every)}
        if page * size < len(every):
            info["nextPage"] = {"href": f"http://{self.headers['Host']}{url.path}?lean=1&oslc.pageSize={size}&pageno={page + 1}"}
        self.reply(200, {"member": members, "responseInfo": info})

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
    server = HTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print(f"http://127.0.0.1:{server.server_address[1]}/maximo", flush=True)
    server.serve_forever()
