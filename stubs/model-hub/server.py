"""Stands in for the HuggingFace model hub, as the model cache download (ModelCacheDownloadService) calls it.

    python3 stubs/model-hub/server.py --root DIR --port 8900 [--token TOKEN]

Serves the folders under DIR as model repositories on 127.0.0.1: the repository "org/name" is the
folder DIR/org/name and its files are those of the folder tree. A HuggingFaceLocal connection points
at it with "hubUrl": "http://127.0.0.1:8900". Routes:
  GET /api/models/{repo}/revision/{rev} -> {"sha", "siblings": [{"rfilename"}]}
  GET /{repo}/resolve/{rev}/{file}       -> the file's bytes
The one revision is "main", or the sha computed from the files. With --token, a request without
"Authorization: Bearer TOKEN" gets 401. With --port 0 a free port is chosen; the first line printed
is "listening on <port>".
"""

import argparse
import hashlib
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit


def repo_files(root, repo):
    folder = os.path.realpath(os.path.join(root, repo))
    if not folder.startswith(os.path.realpath(root) + os.sep) or not os.path.isdir(folder):
        return None
    files = sorted(os.path.relpath(os.path.join(d, f), folder).replace(os.sep, "/")
                   for d, _, names in os.walk(folder) for f in names)
    sha = hashlib.sha1()
    for f in files:
        sha.update(f.encode("utf-8"))
        with open(os.path.join(folder, f), "rb") as fd:
            sha.update(fd.read())
    return folder, files, sha.hexdigest()


class Handler(BaseHTTPRequestHandler):
    root = None
    token = None

    def do_GET(self):
        if self.token is not None and self.headers.get("Authorization") != "Bearer " + self.token:
            return self.answer(401, b'{"error": "Invalid credentials"}')
        path = unquote(urlsplit(self.path).path)
        if path.startswith("/api/models/"):
            repo, _, rev = path[len("/api/models/"):].partition("/revision/")
            found = self.repo(repo, rev)
            if found:
                info = {"sha": found[2], "siblings": [{"rfilename": f} for f in found[1]]}
                return self.answer(200, json.dumps(info).encode("utf-8"))
        elif "/resolve/" in path:
            repo, _, rest = path[1:].partition("/resolve/")
            rev, _, name = rest.partition("/")
            found = self.repo(repo, rev)
            if found and name in found[1]:
                with open(os.path.join(found[0], name), "rb") as fd:
                    return self.answer(200, fd.read(), "application/octet-stream")
        self.answer(404, b'{"error": "Repository or file not found"}')

    def repo(self, repo, rev):
        found = repo_files(self.root, repo) if repo else None
        return found if found and rev in ("main", found[2]) else None

    def answer(self, status, data, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--root", required=True)
    parser.add_argument("--port", type=int, default=8900)
    parser.add_argument("--token")
    args = parser.parse_args()
    Handler.root, Handler.token = args.root, args.token
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
