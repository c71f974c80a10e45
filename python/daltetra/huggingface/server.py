"""Generates with a local HuggingFace model over the kernel link (started by HuggingFaceLocalClient).

The first request is the start command {"huggingFaceId", "handlingMode", "connection", ...},
answered {"ok", "reason"}. Each later request {"queries": [{"messages"}], "settings": {"temperature",
"maxOutputTokens"}, "nodeUrl"} answers {"responses": [{"text", "promptTokens", "completionTokens",
"totalTokens"}]}, one per query. The model is loaded at the first completion (the node may not listen
yet when the kernel starts): its folder is the model cache's folder of huggingFaceId, which the node
downloads first from the connection's hub when needed.
"""

import json
import os
import urllib.error
import urllib.parse
import urllib.request

from daltetra import link

DEFAULT_MAX_NEW_TOKENS = 256


class HuggingFaceServer(object):

    def __init__(self):
        self.command = None
        self.tokenizer = None
        self.model = None

    def handle(self, request):
        if self.command is None:
            return self.start(request)
        return self.complete(request)

    def start(self, command):
        if not command.get("huggingFaceId"):
            return {"ok": False, "reason": "The model has no huggingFaceId"}
        try:
            import transformers  # noqa: F401
        except ImportError as e:
            return {"ok": False, "reason": "The kernel's Python cannot import transformers (%s)" % e}
        self.command = command
        return {"ok": True}

    def intercom(self, method, route, node_url, **params):
        query = urllib.parse.urlencode({k: v for k, v in params.items() if v is not None})
        request = urllib.request.Request("%s/lambda-intercom/ml/hf/%s?%s" % (node_url, route, query), method=method,
                                         headers={"X-DKU-PythonIntercomApiSecret": os.environ["LAMBDA_INTERCOM_API_SECRET"]})
        opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))
        try:
            with opener.open(request) as resp:
                body = resp.read()
        except urllib.error.HTTPError as e:
            body = e.read().decode("utf-8", "replace")
            try:
                body = json.loads(body).get("message") or body
            except ValueError:
                pass
            raise Exception("The model cache failed (HTTP %d): %s" % (e.code, body))
        return json.loads(body) if body else None

    def model_path(self, node_url):
        if not node_url:
            raise Exception("The API node's address is unknown: start the node with DKU_APIMAIN_PORT set")
        key = self.command["huggingFaceId"]
        connection = (self.command.get("connection") or {}).get("name")
        self.intercom("POST", "download-model-if-needed", node_url, modelKey=key, connectionName=connection)
        path = (self.intercom("GET", "model/local-path", node_url, modelKey=key) or {}).get("modelPath")
        if not path:
            raise Exception("Model %s is not in the model cache" % key)
        return path

    def load(self, node_url):
        from transformers import AutoModelForCausalLM, AutoTokenizer
        path = self.model_path(node_url)
        self.tokenizer = AutoTokenizer.from_pretrained(path)
        self.model = AutoModelForCausalLM.from_pretrained(path)

    def complete(self, request):
        if self.model is None:
            self.load(request.get("nodeUrl"))
        settings = request.get("settings") or {}
        options = {"max_new_tokens": settings.get("maxOutputTokens") or DEFAULT_MAX_NEW_TOKENS}
        if settings.get("temperature"):
            options.update(do_sample=True, temperature=settings["temperature"])
        return {"responses": [self.generate(query.get("messages") or [], options) for query in request["queries"]]}

    def generate(self, messages, options):
        text = self.tokenizer.apply_chat_template([{"role": m["role"], "content": m["content"]} for m in messages],
                                                  tokenize=False, add_generation_prompt=True)
        inputs = self.tokenizer(text, return_tensors="pt", add_special_tokens=False)
        prompt_tokens = len(inputs["input_ids"][0])
        new_tokens = self.model.generate(**inputs, **options)[0][prompt_tokens:]
        return {"text": self.tokenizer.decode(new_tokens, skip_special_tokens=True), "promptTokens": prompt_tokens,
                "completionTokens": len(new_tokens), "totalTokens": prompt_tokens + len(new_tokens)}


if __name__ == "__main__":
    link.serve(HuggingFaceServer().handle)
