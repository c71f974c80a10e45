"""The kernel end of the link to the API node.

The server passes DKU_KERNEL_LINK_PORT and DKU_KERNEL_LINK_SECRET in the environment. The kernel
connects to 127.0.0.1:port and sends the secret as its first block; then it reads requests and
answers each one. A block is a 4-byte big-endian length and that many bytes of UTF-8 JSON. An
answer is {"ok": true, "response": ...} or {"ok": false, "errorType", "message", "traceback"}.
The server closing the connection ends the kernel.

A kernel module usually only calls serve(handler): handler(request) gets each request (a dict)
and returns the response (anything JSON can hold); an exception it raises is sent as the error.
"""

import datetime
import decimal
import json
import os
import socket
import struct
import traceback


def _to_json(o):
    # numpy arrays and scalars
    if hasattr(o, "tolist"):
        return o.tolist()
    if isinstance(o, (datetime.datetime, datetime.date, datetime.time)):
        return o.isoformat()
    if isinstance(o, (set, frozenset)):
        return list(o)
    if isinstance(o, decimal.Decimal):
        return float(o)
    raise TypeError("Object of type %s is not JSON serializable" % type(o).__name__)


def dumps(o):
    """The JSON text of o; also takes numpy values, dates, sets and decimals."""
    return json.dumps(o, default=_to_json)


class KernelLink(object):

    def __init__(self, sock):
        self.sock = sock

    @classmethod
    def connect(cls):
        sock = socket.create_connection(("127.0.0.1", int(os.environ["DKU_KERNEL_LINK_PORT"])))
        sock.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        link = cls(sock)
        link._send_block(os.environ["DKU_KERNEL_LINK_SECRET"].encode("utf-8"))
        return link

    def _send_block(self, data):
        self.sock.sendall(struct.pack(">i", len(data)) + data)

    def _recv_exactly(self, n):
        chunks = []
        while n > 0:
            chunk = self.sock.recv(min(n, 1 << 20))
            if not chunk:
                return None
            chunks.append(chunk)
            n -= len(chunk)
        return b"".join(chunks)

    def receive(self):
        """The next request, or None when the server closed the link."""
        header = self._recv_exactly(4)
        if header is None:
            return None
        (length,) = struct.unpack(">i", header)
        data = self._recv_exactly(length)
        if data is None:
            return None
        return json.loads(data.decode("utf-8"))

    def reply(self, response):
        try:
            text = dumps({"ok": True, "response": response})
        except Exception as e:
            self.reply_error(e)
            return
        self._send_block(text.encode("utf-8"))

    def reply_error(self, exc):
        text = dumps({
            "ok": False,
            "errorType": type(exc).__name__,
            "message": str(exc),
            "traceback": "".join(traceback.format_exception(type(exc), exc, exc.__traceback__)),
        })
        self._send_block(text.encode("utf-8"))

    def close(self):
        try:
            self.sock.close()
        except OSError:
            pass


def serve(handler):
    """Connects to the server and answers each request with handler(request) until the link closes."""
    link = KernelLink.connect()
    try:
        while True:
            request = link.receive()
            if request is None:
                break
            try:
                response = handler(request)
            except Exception as e:
                link.reply_error(e)
            else:
                link.reply(response)
    finally:
        link.close()
