"""Stands in for an online LLM API of the chat-completion kind (what a ChatCompletion connection calls).

    python3 stubs/llm-api/server.py --port 8800 [--api-key KEY]

Serves POST /v1/chat/completions on 127.0.0.1 (the connection's baseUrl is http://127.0.0.1:8800/v1).
The answer is computed from the request: the content of the last user message in upper case, cut to
max_tokens words when given. Tokens are whitespace-separated words: prompt_tokens counts the words of
all messages, completion_tokens those of the answer. With --api-key, a request without
"Authorization: Bearer KEY" gets 401 and an OpenAI-style error body. With --port 0 a free port is
chosen; the first line printed is "listening on <port>".
"""

import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def complete(body):
    messages = body.get("messages") or []
    if not messages:
        raise ValueError("'messages' must hold at least one message")
    user = [m.get("content") or "" for m in messages if m.get("role") == "user"]
    words = (user[-1] if user else "").upper().split()
    if body.get("max_tokens") is not None:
        words = words[:int(body["max_tokens"])]
    prompt_tokens = sum(len((m.get("content") or "").split()) for m in messages)
    return {
        "object": "chat.completion",
        "model": body.get("model"),
        "choices": [{"index": 0, "finish_reason": "stop",
                     "message": {"role": "assistant", "content": " ".join(words)}}],
        "usage": {"prompt_tokens": prompt_tokens, "completion_tokens": len(words),
                  "total_tokens": prompt_tokens + len(words)},
    }


class Handler(BaseHTTPRequestHandler):
    api_key = None

    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            return self.answer(404, {"error": {"message": "No route " + self.path}})
        if self.api_key is not None and self.headers.get("Authorization") != "Bearer " + self.api_key:
            return self.answer(401, {"error": {"message": "Incorrect API key provided", "type": "invalid_request_error"}})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            self.answer(200, complete(body))
        except (ValueError, TypeError, AttributeError) as e:
            self.answer(400, {"error": {"message": str(e), "type": "invalid_request_error"}})

    def answer(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8800)
    parser.add_argument("--api-key")
    args = parser.parse_args()
    Handler.api_key = args.api_key
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
