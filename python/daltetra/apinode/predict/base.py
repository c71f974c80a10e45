"""What the prediction kernel modules share."""

import traceback


def describe(e):
    """The last line of the exception's traceback, e.g. "ValueError: bad value"."""
    return "".join(traceback.format_exception_only(type(e), e)).strip()


class PredictionKernel(object):
    """Answers the first request with start(request) and, once a start answered {"ok": true},
    each later request with predict(request)."""

    started = False

    def handle(self, request):
        if self.started:
            return self.predict(request)
        reply = self.start(request)
        self.started = reply["ok"]
        return reply
