/*
 * Helpers for the controllers that extend this class. JSON request bodies are read through
 * getRequestBodyAsOrNull, which maps parse failures to IllegalArgumentException; getRequestBodyAs
 * also treats a null result as an error. Replies are written as JSON, as a streamed file, or as an
 * APIError without a stack trace through sendErrorFromThrowableNoStack, which send404 also uses.
 */
package com.daltetra.common.server;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/** Base of the HTTP controllers: request bodies and plain replies. */
public class DKUControllerBase {
    /** The request body parsed as JSON; an empty or malformed body is a caller error. */
    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        // A null from parsing, the case of an empty body, becomes IllegalArgumentException.
        T ret = getRequestBodyAsOrNull(req, clazz);
        if (ret == null) {
            throw new IllegalArgumentException("Empty request body");
        }
        return ret;
    }

    /** The request body parsed as JSON, or null when the body is empty. */
    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, Class<T> clazz) throws IOException {
        // The whole body is read into memory as UTF-8, whatever charset the request declares.
        String body = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
        try {
            return JSON.parse(body, clazz);
        } catch (JsonParseException | IllegalStateException e) {
            throw new IllegalArgumentException("Invalid request body: " + e.getMessage(), e);
        }
    }

    protected void writeJSONString(HttpServletResponse resp, String json) throws IOException {
        // The content type with its charset is set before getWriter(), because the servlet API
        // applies the charset only when it is set before the writer is obtained.
        resp.setContentType("application/json; charset=utf-8");
        resp.getWriter().write(json);
    }

    protected void writeEmptyJSONObj(HttpServletResponse resp) throws IOException {
        writeJSONString(resp, "{}");
    }

    protected void writeStream(HttpServletResponse resp, InputStream is, String contentType, String fileName) throws IOException {
        resp.setContentType(contentType);
        // The file name is inserted between the quotes as given.
        resp.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");
        // The input stream is closed after the copy, even when it fails; the response stream is
        // left open.
        try (InputStream in = is) {
            IOUtils.copy(in, resp.getOutputStream());
        }
    }

    protected void send404(String message, HttpServletResponse resp) throws IOException {
        // The reply has status 404, with errorType "java.lang.Exception" and the given message.
        sendErrorFromThrowableNoStack(new Exception(message), HttpServletResponse.SC_NOT_FOUND, resp);
    }

    /** Clears a partial reply while keeping the headers already set. */
    protected void resetResponseButKeepHeaders(HttpServletResponse resp) {
        // getHeader returns the first value of a name, so a header with several values keeps only
        // its first one.
        Map<String, String> headers = new HashMap<>();
        for (String name : resp.getHeaderNames()) {
            headers.put(name, resp.getHeader(name));
        }
        // reset() clears the status, the headers and the buffered body, and throws
        // IllegalStateException when the response is already committed.
        resp.reset();
        headers.forEach(resp::setHeader);
    }

    protected void sendErrorFromThrowableNoStack(Throwable e, int status, HttpServletResponse resp) throws IOException {
        // The status is set before the body, because writing the body may commit the response.
        resp.setStatus(status);
        writeJSONString(resp, JSON.json(new APIError(e, false)));
    }
}
