"""Stands in for the `transformers` library (not served here), with only the calls that the local LLM
kernel (python/daltetra/huggingface/server.py) makes. It is found through PYTHONPATH=<checkout>/stubs/python.

A model folder holds config.json and tokenizer_config.json, as a real one does:
- the tokenizer maps each character to its code point; tokenizer_config.json's "chat_template" is
  rendered with jinja2, as transformers does;
- the model continues the prompt with the prompt's text transformed by config.json's
  "stand_in_transform": "upper", "lower" or "reverse" (the characters in reverse order), cut to
  max_new_tokens characters.
"""

import json
import os


def _read_json(folder, name):
    path = os.path.join(str(folder), name)
    if not os.path.isfile(path):
        raise OSError("%s does not appear to have a file named %s" % (folder, name))
    with open(path, encoding="utf-8") as f:
        return json.load(f)


class AutoTokenizer(object):

    def __init__(self, config):
        self.chat_template = config.get("chat_template")

    @classmethod
    def from_pretrained(cls, folder, **kwargs):
        return cls(_read_json(folder, "tokenizer_config.json"))

    def apply_chat_template(self, messages, add_generation_prompt=False, **kwargs):
        """The kernel asks for the text (tokenize=False)."""
        if not self.chat_template:
            raise ValueError("Cannot use chat template functions because tokenizer.chat_template is not set")
        import jinja2
        return jinja2.Environment().from_string(self.chat_template).render(
            messages=messages, add_generation_prompt=add_generation_prompt)

    def __call__(self, text, **kwargs):
        """The kernel asks for tensors (return_tensors="pt"): one row of ids."""
        return {"input_ids": [[ord(c) for c in text]]}

    def decode(self, ids, skip_special_tokens=False, **kwargs):
        return "".join(chr(int(i)) for i in ids)


class AutoModelForCausalLM(object):
    _TRANSFORMS = {"upper": str.upper, "lower": str.lower, "reverse": lambda s: s[::-1]}

    def __init__(self, config):
        transform = config.get("stand_in_transform")
        if transform not in self._TRANSFORMS:
            raise ValueError("config.json: stand_in_transform must be one of %s" % sorted(self._TRANSFORMS))
        self.transform = self._TRANSFORMS[transform]

    @classmethod
    def from_pretrained(cls, folder, **kwargs):
        return cls(_read_json(folder, "config.json"))

    def generate(self, input_ids, max_new_tokens=20, **kwargs):
        if max_new_tokens < 1:
            raise ValueError("`max_new_tokens` must be greater than 0, but is %d." % max_new_tokens)
        ret = []
        for row in input_ids:
            generated = self.transform("".join(chr(int(i)) for i in row))[:max_new_tokens]
            ret.append(list(row) + [ord(c) for c in generated])
        return ret
